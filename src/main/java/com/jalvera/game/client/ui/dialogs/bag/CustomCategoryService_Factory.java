/*
 * Supplies CustomCategoryService objects, each built by get() around a Gson taken from the stored
 * provider, so every call builds a new service. The javax.inject overload of create wraps its
 * provider with Providers.asDaggerProvider before storing it.
 */
package com.jalvera.game.client.ui.dialogs.bag;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class CustomCategoryService_Factory implements Factory<CustomCategoryService> {
  private final Provider<Gson> gsonProvider;

  public CustomCategoryService_Factory(Provider<Gson> gsonProvider) {
    this.gsonProvider = gsonProvider;
  }

  @Override
  public CustomCategoryService get() {
    return newInstance(gsonProvider.get());
  }

  public static CustomCategoryService_Factory create(javax.inject.Provider<Gson> gsonProvider) {
    return new CustomCategoryService_Factory(Providers.asDaggerProvider(gsonProvider));
  }

  public static CustomCategoryService_Factory create(Provider<Gson> gsonProvider) {
    return new CustomCategoryService_Factory(gsonProvider);
  }

  public static CustomCategoryService newInstance(Gson gson) {
    return new CustomCategoryService(gson);
  }
}
