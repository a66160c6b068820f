/*
 * Dagger factory for FlavorTextDataLoader needing no dependencies; create returns a single shared
 * factory held lazily by a holder class, while get builds a new loader per call.
 */
package com.jalvera.common.data;

import dagger.internal.Factory;

public final class FlavorTextDataLoader_Factory implements Factory<FlavorTextDataLoader> {
  @Override
  public FlavorTextDataLoader get() {
    return newInstance();
  }

  public static FlavorTextDataLoader_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static FlavorTextDataLoader newInstance() {
    return new FlavorTextDataLoader();
  }

  private static final class InstanceHolder {
    static final FlavorTextDataLoader_Factory INSTANCE = new FlavorTextDataLoader_Factory();
  }
}
