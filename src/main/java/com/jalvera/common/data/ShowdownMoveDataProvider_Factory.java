/*
 * A Dagger factory that supplies ShowdownMoveDataProvider with a Gson; it holds no instance
 * itself, so any scoping is up to whoever wraps it.
 */
package com.jalvera.common.data;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

/**
 * Each get() asks the provider for a Gson and builds a new ShowdownMoveDataProvider around it.
 */
public final class ShowdownMoveDataProvider_Factory implements Factory<ShowdownMoveDataProvider> {
  private final Provider<Gson> gsonProvider;

  public ShowdownMoveDataProvider_Factory(Provider<Gson> gsonProvider) {
    this.gsonProvider = gsonProvider;
  }

  @Override
  public ShowdownMoveDataProvider get() {
    return newInstance(gsonProvider.get());
  }

  /**
   * Accepts a standard javax.inject provider and adapts it to Dagger's provider type before
   * storing it.
   */
  public static ShowdownMoveDataProvider_Factory create(javax.inject.Provider<Gson> gsonProvider) {
    return new ShowdownMoveDataProvider_Factory(Providers.asDaggerProvider(gsonProvider));
  }

  public static ShowdownMoveDataProvider_Factory create(Provider<Gson> gsonProvider) {
    return new ShowdownMoveDataProvider_Factory(gsonProvider);
  }

  /**
   * Lets callers build the provider with a Gson they already hold, without a factory.
   */
  public static ShowdownMoveDataProvider newInstance(Gson gson) {
    return new ShowdownMoveDataProvider(gson);
  }
}
