/*
 * Dagger factory that builds a new GameAnalyticsService on each get(), while create() returns one
 * shared factory, built lazily by the nested holder class.
 */
package com.jalvera.game.client.util;

import dagger.internal.Factory;

public final class GameAnalyticsService_Factory implements Factory<GameAnalyticsService> {
  @Override
  public GameAnalyticsService get() {
    return newInstance();
  }

  public static GameAnalyticsService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static GameAnalyticsService newInstance() {
    return new GameAnalyticsService();
  }

  private static final class InstanceHolder {
    static final GameAnalyticsService_Factory INSTANCE = new GameAnalyticsService_Factory();
  }
}
