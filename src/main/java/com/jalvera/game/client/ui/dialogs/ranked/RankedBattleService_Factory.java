/*
 * Supplies RankedBattleService instances for dependency injection: get() asks the held provider
 * for a MapManager and builds a new service with it on each call. The create overloads accept
 * either a javax.inject or a Dagger provider, and the former is wrapped before it is stored.
 */
package com.jalvera.game.client.ui.dialogs.ranked;

import com.jalvera.game.client.map.MapManager;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class RankedBattleService_Factory implements Factory<RankedBattleService> {
  private final Provider<MapManager> mapManagerProvider;

  public RankedBattleService_Factory(Provider<MapManager> mapManagerProvider) {
    this.mapManagerProvider = mapManagerProvider;
  }

  @Override
  public RankedBattleService get() {
    return newInstance(mapManagerProvider.get());
  }

  public static RankedBattleService_Factory create(javax.inject.Provider<MapManager> mapManagerProvider) {
    return new RankedBattleService_Factory(Providers.asDaggerProvider(mapManagerProvider));
  }

  public static RankedBattleService_Factory create(Provider<MapManager> mapManagerProvider) {
    return new RankedBattleService_Factory(mapManagerProvider);
  }

  /**
   * Builds the service directly from a given MapManager, with no provider involved.
   */
  public static RankedBattleService newInstance(MapManager mapManager) {
    return new RankedBattleService(mapManager);
  }
}
