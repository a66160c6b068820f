/*
 * Dagger factory that builds a CrewSkillTreeDataLoader from a Gson it asks its provider for on
 * each get call.
 */
package com.jalvera.common.crew;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class CrewSkillTreeDataLoader_Factory implements Factory<CrewSkillTreeDataLoader> {
  private final Provider<Gson> gsonProvider;

  public CrewSkillTreeDataLoader_Factory(Provider<Gson> gsonProvider) {
    this.gsonProvider = gsonProvider;
  }

  @Override
  public CrewSkillTreeDataLoader get() {
    return newInstance(gsonProvider.get());
  }

  /**
   * Adapts a javax.inject provider to Dagger's Provider type; the other overload stores the given
   * provider as is.
   */
  public static CrewSkillTreeDataLoader_Factory create(javax.inject.Provider<Gson> gsonProvider) {
    return new CrewSkillTreeDataLoader_Factory(Providers.asDaggerProvider(gsonProvider));
  }

  public static CrewSkillTreeDataLoader_Factory create(Provider<Gson> gsonProvider) {
    return new CrewSkillTreeDataLoader_Factory(gsonProvider);
  }

  /**
   * Builds the loader directly, bypassing any provider.
   */
  public static CrewSkillTreeDataLoader newInstance(Gson gson) {
    return new CrewSkillTreeDataLoader(gson);
  }
}
