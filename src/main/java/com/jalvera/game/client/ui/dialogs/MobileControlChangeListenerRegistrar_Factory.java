/*
 * Dagger factory for the registrar: get() builds a new instance on each call through
 * newInstance(), while create() returns a single shared factory.
 */
package com.jalvera.game.client.ui.dialogs;

import dagger.internal.Factory;

public final class MobileControlChangeListenerRegistrar_Factory implements Factory<MobileControlChangeListenerRegistrar> {
  @Override
  public MobileControlChangeListenerRegistrar get() {
    return newInstance();
  }

  public static MobileControlChangeListenerRegistrar_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MobileControlChangeListenerRegistrar newInstance() {
    return new MobileControlChangeListenerRegistrar();
  }

  /**
   * The holder class defers creating the shared factory until create() first runs.
   */
  private static final class InstanceHolder {
    static final MobileControlChangeListenerRegistrar_Factory INSTANCE = new MobileControlChangeListenerRegistrar_Factory();
  }
}
