/*
 * Creates CasinoService objects for Dagger injection. Each get call takes a MapManager from the
 * stored provider and passes it to newInstance, which builds a new service every time.
 */
package com.jalvera.game.client.ui.dialogs.casino;

import com.jalvera.game.client.map.MapManager;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class CasinoService_Factory implements Factory<CasinoService> {
  private final Provider<MapManager> mapManagerProvider;

  public CasinoService_Factory(Provider<MapManager> mapManagerProvider) {
    this.mapManagerProvider = mapManagerProvider;
  }

  @Override
  public CasinoService get() {
    return newInstance(mapManagerProvider.get());
  }

  /**
   * Wraps a javax.inject provider with Providers.asDaggerProvider, so both create overloads end up
   * holding the same Dagger Provider type.
   */
  public static CasinoService_Factory create(javax.inject.Provider<MapManager> mapManagerProvider) {
    return new CasinoService_Factory(Providers.asDaggerProvider(mapManagerProvider));
  }

  public static CasinoService_Factory create(Provider<MapManager> mapManagerProvider) {
    return new CasinoService_Factory(mapManagerProvider);
  }

  public static CasinoService newInstance(MapManager mapManager) {
    return new CasinoService(mapManager);
  }
}
