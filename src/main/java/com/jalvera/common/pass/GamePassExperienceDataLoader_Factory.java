/*
 * Supplies GamePassExperienceDataLoader instances for Dagger through one shared factory whose
 * get() constructs a new loader each time, since the loader takes no dependencies.
 */
package com.jalvera.common.pass;

import dagger.internal.Factory;

public final class GamePassExperienceDataLoader_Factory implements Factory<GamePassExperienceDataLoader> {
  @Override
  public GamePassExperienceDataLoader get() {
    return newInstance();
  }

  public static GamePassExperienceDataLoader_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static GamePassExperienceDataLoader newInstance() {
    return new GamePassExperienceDataLoader();
  }

  /**
   * Lazily holds the single factory returned by create().
   */
  private static final class InstanceHolder {
    static final GamePassExperienceDataLoader_Factory INSTANCE = new GamePassExperienceDataLoader_Factory();
  }
}
