/*
 * Dagger factory for CrewLogoDataLoader with no dependencies: create returns one shared factory
 * from the lazy holder class, get builds a new loader each time.
 */
package com.jalvera.common.data;

import dagger.internal.Factory;

public final class CrewLogoDataLoader_Factory implements Factory<CrewLogoDataLoader> {
  @Override
  public CrewLogoDataLoader get() {
    return newInstance();
  }

  public static CrewLogoDataLoader_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CrewLogoDataLoader newInstance() {
    return new CrewLogoDataLoader();
  }

  private static final class InstanceHolder {
    static final CrewLogoDataLoader_Factory INSTANCE = new CrewLogoDataLoader_Factory();
  }
}
