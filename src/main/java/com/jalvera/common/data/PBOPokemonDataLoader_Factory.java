/*
 * Supplies PBOPokemonDataLoader instances from a Gson provider: each get() asks the provider for a
 * Gson and builds a new loader with it. The two create overloads differ only in provider type,
 * with the javax.inject one adapted through Providers.asDaggerProvider; newInstance builds a
 * loader straight from a Gson.
 */
package com.jalvera.common.data;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class PBOPokemonDataLoader_Factory implements Factory<PBOPokemonDataLoader> {
  private final Provider<Gson> gsonProvider;

  public PBOPokemonDataLoader_Factory(Provider<Gson> gsonProvider) {
    this.gsonProvider = gsonProvider;
  }

  @Override
  public PBOPokemonDataLoader get() {
    return newInstance(gsonProvider.get());
  }

  public static PBOPokemonDataLoader_Factory create(
      javax.inject.Provider<Gson> gsonProvider) {
    return new PBOPokemonDataLoader_Factory(Providers.asDaggerProvider(gsonProvider));
  }

  public static PBOPokemonDataLoader_Factory create(Provider<Gson> gsonProvider) {
    return new PBOPokemonDataLoader_Factory(gsonProvider);
  }

  public static PBOPokemonDataLoader newInstance(Gson gson) {
    return new PBOPokemonDataLoader(gson);
  }
}
