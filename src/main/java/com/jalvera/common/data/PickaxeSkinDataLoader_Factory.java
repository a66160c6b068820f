/*
 * Builds PickaxeSkinDataLoader instances from a provider of ItemDataLoader, asking the provider
 * for an ItemDataLoader on every get() call. Either create overload wraps a provider in a new
 * factory, the javax.inject variant after conversion by Providers.asDaggerProvider, while
 * newInstance constructs a loader directly from a given ItemDataLoader.
 */
package com.jalvera.common.data;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class PickaxeSkinDataLoader_Factory implements Factory<PickaxeSkinDataLoader> {
  private final Provider<ItemDataLoader> itemDataLoaderProvider;

  public PickaxeSkinDataLoader_Factory(Provider<ItemDataLoader> itemDataLoaderProvider) {
    this.itemDataLoaderProvider = itemDataLoaderProvider;
  }

  @Override
  public PickaxeSkinDataLoader get() {
    return newInstance(itemDataLoaderProvider.get());
  }

  public static PickaxeSkinDataLoader_Factory create(
      javax.inject.Provider<ItemDataLoader> itemDataLoaderProvider) {
    return new PickaxeSkinDataLoader_Factory(Providers.asDaggerProvider(itemDataLoaderProvider));
  }

  public static PickaxeSkinDataLoader_Factory create(
      Provider<ItemDataLoader> itemDataLoaderProvider) {
    return new PickaxeSkinDataLoader_Factory(itemDataLoaderProvider);
  }

  public static PickaxeSkinDataLoader newInstance(ItemDataLoader itemDataLoader) {
    return new PickaxeSkinDataLoader(itemDataLoader);
  }
}
