/*
 * Supplies KeyBindingService for Dagger by passing a Gson taken from the held provider to the
 * constructor; each get() builds a new instance.
 */
package com.jalvera.game.client.ui.dialogs.settings;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class KeyBindingService_Factory implements Factory<KeyBindingService> {
  private final Provider<Gson> gsonProvider;

  public KeyBindingService_Factory(Provider<Gson> gsonProvider) {
    this.gsonProvider = gsonProvider;
  }

  @Override
  public KeyBindingService get() {
    return newInstance(gsonProvider.get());
  }

  /**
   * Wraps a javax.inject provider as Dagger's provider type, so callers holding either kind get
   * the same factory.
   */
  public static KeyBindingService_Factory create(javax.inject.Provider<Gson> gsonProvider) {
    return new KeyBindingService_Factory(Providers.asDaggerProvider(gsonProvider));
  }

  public static KeyBindingService_Factory create(Provider<Gson> gsonProvider) {
    return new KeyBindingService_Factory(gsonProvider);
  }

  public static KeyBindingService newInstance(Gson gson) {
    return new KeyBindingService(gson);
  }
}
