/*
 * Builds GamePassRewardDataLoader instances for Dagger, feeding each one an ItemDataLoader pulled
 * from a stored provider.
 */
package com.jalvera.common.pass;

import com.jalvera.common.data.ItemDataLoader;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class GamePassRewardDataLoader_Factory implements Factory<GamePassRewardDataLoader> {
  private final Provider<ItemDataLoader> itemDataLoaderProvider;

  public GamePassRewardDataLoader_Factory(Provider<ItemDataLoader> itemDataLoaderProvider) {
    this.itemDataLoaderProvider = itemDataLoaderProvider;
  }

  @Override
  public GamePassRewardDataLoader get() {
    // Asks the provider on every call, so each loader gets whatever ItemDataLoader that provider
    // yields at that moment, shared or new.
    return newInstance(itemDataLoaderProvider.get());
  }

  /**
   * Accepts a javax.inject provider and wraps it with Providers.asDaggerProvider, so both provider
   * kinds end up in the same field.
   */
  public static GamePassRewardDataLoader_Factory create(
      javax.inject.Provider<ItemDataLoader> itemDataLoaderProvider) {
    return new GamePassRewardDataLoader_Factory(Providers.asDaggerProvider(itemDataLoaderProvider));
  }

  public static GamePassRewardDataLoader_Factory create(
      Provider<ItemDataLoader> itemDataLoaderProvider) {
    return new GamePassRewardDataLoader_Factory(itemDataLoaderProvider);
  }

  /**
   * Static construction path that skips the provider when the caller already holds an
   * ItemDataLoader.
   */
  public static GamePassRewardDataLoader newInstance(ItemDataLoader itemDataLoader) {
    return new GamePassRewardDataLoader(itemDataLoader);
  }
}
