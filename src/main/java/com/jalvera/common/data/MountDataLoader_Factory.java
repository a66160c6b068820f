/*
 * Dagger factory that builds a MountDataLoader from the ItemDataLoader its provider supplies on
 * each get call.
 */
package com.jalvera.common.data;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class MountDataLoader_Factory implements Factory<MountDataLoader> {
  private final Provider<ItemDataLoader> itemDataLoaderProvider;

  public MountDataLoader_Factory(Provider<ItemDataLoader> itemDataLoaderProvider) {
    this.itemDataLoaderProvider = itemDataLoaderProvider;
  }

  @Override
  public MountDataLoader get() {
    return newInstance(itemDataLoaderProvider.get());
  }

  /**
   * Adapts a javax.inject provider to Dagger's Provider type; the other create stores the given
   * Dagger provider unchanged.
   */
  public static MountDataLoader_Factory create(javax.inject.Provider<ItemDataLoader> itemDataLoaderProvider) {
    return new MountDataLoader_Factory(Providers.asDaggerProvider(itemDataLoaderProvider));
  }

  public static MountDataLoader_Factory create(Provider<ItemDataLoader> itemDataLoaderProvider) {
    return new MountDataLoader_Factory(itemDataLoaderProvider);
  }

  /**
   * Builds a loader from an ItemDataLoader the caller already holds, without any provider.
   */
  public static MountDataLoader newInstance(ItemDataLoader itemDataLoader) {
    return new MountDataLoader(itemDataLoader);
  }
}
