/*
 * Supplies the Gson instance from ClientModule.provideUnderscoreGson. It takes no dependencies, so
 * get() only calls the module method and throws a NullPointerException if that returns null.
 */
package com.jalvera.game.client.injector;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ClientModule_ProvideUnderscoreGsonFactory implements Factory<Gson> {
  private final ClientModule module;

  public ClientModule_ProvideUnderscoreGsonFactory(ClientModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    return provideUnderscoreGson(module);
  }

  public static ClientModule_ProvideUnderscoreGsonFactory create(ClientModule module) {
    return new ClientModule_ProvideUnderscoreGsonFactory(module);
  }

  // Whether callers share one Gson is decided by the module method, since each get() calls it
  // again.
  public static Gson provideUnderscoreGson(ClientModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideUnderscoreGson());
  }
}
