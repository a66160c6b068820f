/*
 * Wraps ClientModule.provideGson, the unqualified Gson, as a Dagger Factory; the @Named underscore
 * variant is not produced here.
 */
package com.jalvera.game.client.injector;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ClientModule_ProvideGsonFactory implements Factory<Gson> {
  private final ClientModule module;

  public ClientModule_ProvideGsonFactory(ClientModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    return provideGson(module);
  }

  public static ClientModule_ProvideGsonFactory create(ClientModule module) {
    return new ClientModule_ProvideGsonFactory(module);
  }

  /**
   * Returns a new default Gson per call, failing with NullPointerException only if the module
   * returns null.
   */
  public static Gson provideGson(ClientModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideGson());
  }
}
