/*
 * Dagger factory that builds a new ModTools on each get(), while create() returns one shared
 * factory held by a holder class.
 */
package com.jalvera.game.client.util;

import dagger.internal.Factory;

public final class ModTools_Factory implements Factory<ModTools> {
  @Override
  public ModTools get() {
    return newInstance();
  }

  public static ModTools_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ModTools newInstance() {
    return new ModTools();
  }

  private static final class InstanceHolder {
    static final ModTools_Factory INSTANCE = new ModTools_Factory();
  }
}
