/*
 * Supplies PlayerStatDescriptionDataLoader instances for Dagger: one shared factory, reached
 * through create(), constructs a new loader on each get().
 */
package com.jalvera.common.statistics;

import dagger.internal.Factory;

public final class PlayerStatDescriptionDataLoader_Factory implements Factory<PlayerStatDescriptionDataLoader> {
  @Override
  public PlayerStatDescriptionDataLoader get() {
    return newInstance();
  }

  public static PlayerStatDescriptionDataLoader_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PlayerStatDescriptionDataLoader newInstance() {
    return new PlayerStatDescriptionDataLoader();
  }

  /**
   * Initialized on first access from create(), giving a lazy single instance without explicit
   * locking.
   */
  private static final class InstanceHolder {
    static final PlayerStatDescriptionDataLoader_Factory INSTANCE = new PlayerStatDescriptionDataLoader_Factory();
  }
}
