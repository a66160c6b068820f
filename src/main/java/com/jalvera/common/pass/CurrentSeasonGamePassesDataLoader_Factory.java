/*
 * Supplies CurrentSeasonGamePassesDataLoader instances for Dagger: create() hands out one shared
 * factory, and get() builds a fresh loader on every call.
 */
package com.jalvera.common.pass;

import dagger.internal.Factory;

public final class CurrentSeasonGamePassesDataLoader_Factory implements Factory<CurrentSeasonGamePassesDataLoader> {
  @Override
  public CurrentSeasonGamePassesDataLoader get() {
    return newInstance();
  }

  public static CurrentSeasonGamePassesDataLoader_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CurrentSeasonGamePassesDataLoader newInstance() {
    return new CurrentSeasonGamePassesDataLoader();
  }

  /**
   * Holder class defers building the shared factory until create() first runs, relying on JVM
   * class initialization for one-time setup.
   */
  private static final class InstanceHolder {
    static final CurrentSeasonGamePassesDataLoader_Factory INSTANCE = new CurrentSeasonGamePassesDataLoader_Factory();
  }
}
