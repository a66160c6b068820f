/*
 * Dagger factory that builds each LeaderboardAndScoreUIService with its no-argument constructor;
 * create returns one shared factory from a lazily loaded holder class, and get makes a fresh
 * service on every call.
 */
package com.jalvera.game.client.ui.dialogs.score;

import dagger.internal.Factory;

public final class LeaderboardAndScoreUIService_Factory implements Factory<LeaderboardAndScoreUIService> {
  @Override
  public LeaderboardAndScoreUIService get() {
    return newInstance();
  }

  public static LeaderboardAndScoreUIService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LeaderboardAndScoreUIService newInstance() {
    return new LeaderboardAndScoreUIService();
  }

  private static final class InstanceHolder {
    static final LeaderboardAndScoreUIService_Factory INSTANCE = new LeaderboardAndScoreUIService_Factory();
  }
}
