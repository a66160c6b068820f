/*
 * Dagger factory for CrewExperienceDataLoader: create hands out one shared factory built lazily by
 * the holder class, and get builds a fresh loader on each call.
 */
package com.jalvera.common.crew;

import dagger.internal.Factory;

public final class CrewExperienceDataLoader_Factory implements Factory<CrewExperienceDataLoader> {
  @Override
  public CrewExperienceDataLoader get() {
    return newInstance();
  }

  public static CrewExperienceDataLoader_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CrewExperienceDataLoader newInstance() {
    return new CrewExperienceDataLoader();
  }

  private static final class InstanceHolder {
    static final CrewExperienceDataLoader_Factory INSTANCE = new CrewExperienceDataLoader_Factory();
  }
}
