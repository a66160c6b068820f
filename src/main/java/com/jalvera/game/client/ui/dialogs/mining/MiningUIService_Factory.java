/*
 * Supplies MiningUIService instances to Dagger: each get() takes a MapManager from the held
 * provider and builds a new service. One create overload wraps a javax.inject.Provider with
 * Providers.asDaggerProvider, and the other takes a Dagger provider directly. newInstance builds a
 * service from an existing MapManager without using any provider.
 */
package com.jalvera.game.client.ui.dialogs.mining;

import com.jalvera.game.client.map.MapManager;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class MiningUIService_Factory implements Factory<MiningUIService> {
  private final Provider<MapManager> mapManagerProvider;

  public MiningUIService_Factory(Provider<MapManager> mapManagerProvider) {
    this.mapManagerProvider = mapManagerProvider;
  }

  @Override
  public MiningUIService get() {
    return newInstance(mapManagerProvider.get());
  }

  public static MiningUIService_Factory create(javax.inject.Provider<MapManager> mapManagerProvider) {
    return new MiningUIService_Factory(Providers.asDaggerProvider(mapManagerProvider));
  }

  public static MiningUIService_Factory create(Provider<MapManager> mapManagerProvider) {
    return new MiningUIService_Factory(mapManagerProvider);
  }

  public static MiningUIService newInstance(MapManager mapManager) {
    return new MiningUIService(mapManager);
  }
}
