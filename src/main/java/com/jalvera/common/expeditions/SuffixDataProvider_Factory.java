/*
 * Dagger factory for SuffixDataProvider. get delegates to newInstance, which builds a new provider
 * on each call, while create returns a single lazily built factory held in InstanceHolder.
 */
package com.jalvera.common.expeditions;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SuffixDataProvider_Factory implements Factory<SuffixDataProvider> {
  @Override
  public SuffixDataProvider get() {
    return newInstance();
  }

  public static SuffixDataProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SuffixDataProvider newInstance() {
    return new SuffixDataProvider();
  }

  private static final class InstanceHolder {
    static final SuffixDataProvider_Factory INSTANCE = new SuffixDataProvider_Factory();
  }
}
