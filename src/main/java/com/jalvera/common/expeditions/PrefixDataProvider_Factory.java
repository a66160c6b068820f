/*
 * Dagger factory for PrefixDataProvider. get delegates to newInstance, which builds a new provider
 * on each call, while create returns a single lazily built factory held in InstanceHolder.
 */
package com.jalvera.common.expeditions;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class PrefixDataProvider_Factory implements Factory<PrefixDataProvider> {
  @Override
  public PrefixDataProvider get() {
    return newInstance();
  }

  public static PrefixDataProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PrefixDataProvider newInstance() {
    return new PrefixDataProvider();
  }

  private static final class InstanceHolder {
    static final PrefixDataProvider_Factory INSTANCE = new PrefixDataProvider_Factory();
  }
}
