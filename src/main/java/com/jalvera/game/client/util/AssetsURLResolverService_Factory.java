/*
 * Dagger factory that constructs a new AssetsURLResolverService on every get() call, while
 * create() returns one shared factory, built lazily by the nested holder class the first time
 * create() runs.
 */
package com.jalvera.game.client.util;

import dagger.internal.Factory;

public final class AssetsURLResolverService_Factory implements Factory<AssetsURLResolverService> {
  @Override
  public AssetsURLResolverService get() {
    return newInstance();
  }

  public static AssetsURLResolverService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AssetsURLResolverService newInstance() {
    return new AssetsURLResolverService();
  }

  private static final class InstanceHolder {
    static final AssetsURLResolverService_Factory INSTANCE = new AssetsURLResolverService_Factory();
  }
}
