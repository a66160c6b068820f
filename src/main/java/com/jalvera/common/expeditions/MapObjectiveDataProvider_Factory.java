/*
 * Dagger factory for MapObjectiveDataProvider. get and newInstance each build a fresh provider
 * through its no-argument constructor, while create always returns one shared factory that the
 * holder class builds on first use.
 */
package com.jalvera.common.expeditions;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MapObjectiveDataProvider_Factory implements Factory<MapObjectiveDataProvider> {
  @Override
  public MapObjectiveDataProvider get() {
    return newInstance();
  }

  public static MapObjectiveDataProvider_Factory create() {
    // The holder idiom defers building the shared factory until the JVM first initializes
    // InstanceHolder.
    return InstanceHolder.INSTANCE;
  }

  public static MapObjectiveDataProvider newInstance() {
    return new MapObjectiveDataProvider();
  }

  private static final class InstanceHolder {
    static final MapObjectiveDataProvider_Factory INSTANCE = new MapObjectiveDataProvider_Factory();
  }
}
