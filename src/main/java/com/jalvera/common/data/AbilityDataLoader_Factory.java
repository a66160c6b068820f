/*
 * Dagger factory that builds an AbilityDataLoader, asking its stored provider for a Gson on every
 * get call.
 */
package com.jalvera.common.data;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AbilityDataLoader_Factory implements Factory<AbilityDataLoader> {
  private final Provider<Gson> gsonProvider;

  public AbilityDataLoader_Factory(Provider<Gson> gsonProvider) {
    this.gsonProvider = gsonProvider;
  }

  @Override
  public AbilityDataLoader get() {
    return newInstance(gsonProvider.get());
  }

  /**
   * Adapts a javax.inject provider to Dagger's Provider; the next overload keeps the given one
   * unchanged.
   */
  public static AbilityDataLoader_Factory create(javax.inject.Provider<Gson> gsonProvider) {
    return new AbilityDataLoader_Factory(Providers.asDaggerProvider(gsonProvider));
  }

  public static AbilityDataLoader_Factory create(Provider<Gson> gsonProvider) {
    return new AbilityDataLoader_Factory(gsonProvider);
  }

  /**
   * Used by get, and callable with a Gson the caller already holds.
   */
  public static AbilityDataLoader newInstance(Gson gson) {
    return new AbilityDataLoader(gson);
  }
}
