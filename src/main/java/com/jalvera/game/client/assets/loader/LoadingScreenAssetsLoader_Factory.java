/*
 * Supplies LoadingScreenAssetsLoader instances to the dependency injector; create returns one
 * shared factory held in a lazily initialised holder class, while get and newInstance build a new
 * loader on each call.
 */
package com.jalvera.game.client.assets.loader;

import dagger.internal.Factory;

public final class LoadingScreenAssetsLoader_Factory implements Factory<LoadingScreenAssetsLoader> {
  @Override
  public LoadingScreenAssetsLoader get() {
    return newInstance();
  }

  public static LoadingScreenAssetsLoader_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LoadingScreenAssetsLoader newInstance() {
    return new LoadingScreenAssetsLoader();
  }

  private static final class InstanceHolder {
    static final LoadingScreenAssetsLoader_Factory INSTANCE = new LoadingScreenAssetsLoader_Factory();
  }
}
