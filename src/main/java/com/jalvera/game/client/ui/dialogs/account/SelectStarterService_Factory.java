/*
 * Dagger factory for SelectStarterService; get() reads a MapManager from the provider on every
 * call and passes it to the constructor, so the factory itself caches nothing.
 */
package com.jalvera.game.client.ui.dialogs.account;

import com.jalvera.game.client.map.MapManager;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class SelectStarterService_Factory implements Factory<SelectStarterService> {
  private final Provider<MapManager> mapManagerProvider;

  public SelectStarterService_Factory(Provider<MapManager> mapManagerProvider) {
    this.mapManagerProvider = mapManagerProvider;
  }

  @Override
  public SelectStarterService get() {
    return newInstance(mapManagerProvider.get());
  }

  /**
   * Adapts a javax.inject provider into Dagger's own Provider type before building the factory.
   */
  public static SelectStarterService_Factory create(
      javax.inject.Provider<MapManager> mapManagerProvider) {
    return new SelectStarterService_Factory(Providers.asDaggerProvider(mapManagerProvider));
  }

  public static SelectStarterService_Factory create(Provider<MapManager> mapManagerProvider) {
    return new SelectStarterService_Factory(mapManagerProvider);
  }

  /**
   * Builds the service straight from a given MapManager, with no provider involved.
   */
  public static SelectStarterService newInstance(MapManager mapManager) {
    return new SelectStarterService(mapManager);
  }
}
