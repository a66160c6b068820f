/*
 * Wraps ClientModule.provideLoadingScreenAssetLoader as a Dagger Factory; get() calls the module
 * method and passes its result through the null check.
 */
package com.jalvera.game.client.injector;

import com.jalvera.game.client.assets.loader.LoadingScreenAssetsLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ClientModule_ProvideLoadingScreenAssetLoaderFactory implements Factory<LoadingScreenAssetsLoader> {
  private final ClientModule module;

  public ClientModule_ProvideLoadingScreenAssetLoaderFactory(ClientModule module) {
    this.module = module;
  }

  @Override
  public LoadingScreenAssetsLoader get() {
    return provideLoadingScreenAssetLoader(module);
  }

  public static ClientModule_ProvideLoadingScreenAssetLoaderFactory create(ClientModule module) {
    return new ClientModule_ProvideLoadingScreenAssetLoaderFactory(module);
  }

  /**
   * Each call constructs a new LoadingScreenAssetsLoader through the module; the factory name
   * follows the module method name, not the type name.
   */
  public static LoadingScreenAssetsLoader provideLoadingScreenAssetLoader(ClientModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideLoadingScreenAssetLoader());
  }
}
