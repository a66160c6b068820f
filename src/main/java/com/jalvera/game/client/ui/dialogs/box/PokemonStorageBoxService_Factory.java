/*
 * Builds PokemonStorageBoxService instances for Dagger from three providers, one for each
 * constructor argument.
 */
package com.jalvera.game.client.ui.dialogs.box;

import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.ClientNotificationService;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class PokemonStorageBoxService_Factory implements Factory<PokemonStorageBoxService> {
  private final Provider<MapManager> mapManagerProvider;

  private final Provider<OurPlayerManager> ourPlayerManagerProvider;

  private final Provider<ClientNotificationService> clientNotificationServiceProvider;

  public PokemonStorageBoxService_Factory(Provider<MapManager> mapManagerProvider,
      Provider<OurPlayerManager> ourPlayerManagerProvider,
      Provider<ClientNotificationService> clientNotificationServiceProvider) {
    this.mapManagerProvider = mapManagerProvider;
    this.ourPlayerManagerProvider = ourPlayerManagerProvider;
    this.clientNotificationServiceProvider = clientNotificationServiceProvider;
  }

  /**
   * Each call reads every provider once and constructs a new service; this class keeps no
   * instance.
   */
  @Override
  public PokemonStorageBoxService get() {
    return newInstance(mapManagerProvider.get(), ourPlayerManagerProvider.get(), clientNotificationServiceProvider.get());
  }

  /**
   * Overload for javax.inject providers, which are wrapped with Providers.asDaggerProvider before
   * use.
   */
  public static PokemonStorageBoxService_Factory create(
      javax.inject.Provider<MapManager> mapManagerProvider,
      javax.inject.Provider<OurPlayerManager> ourPlayerManagerProvider,
      javax.inject.Provider<ClientNotificationService> clientNotificationServiceProvider) {
    return new PokemonStorageBoxService_Factory(Providers.asDaggerProvider(mapManagerProvider), Providers.asDaggerProvider(ourPlayerManagerProvider), Providers.asDaggerProvider(clientNotificationServiceProvider));
  }

  /**
   * Overload for Dagger providers, which are stored as they are.
   */
  public static PokemonStorageBoxService_Factory create(
      Provider<MapManager> mapManagerProvider,
      Provider<OurPlayerManager> ourPlayerManagerProvider,
      Provider<ClientNotificationService> clientNotificationServiceProvider) {
    return new PokemonStorageBoxService_Factory(mapManagerProvider, ourPlayerManagerProvider, clientNotificationServiceProvider);
  }

  /**
   * Builds the service directly from ready values, with no providers involved.
   */
  public static PokemonStorageBoxService newInstance(MapManager mapManager,
      OurPlayerManager ourPlayerManager, ClientNotificationService clientNotificationService) {
    return new PokemonStorageBoxService(mapManager, ourPlayerManager, clientNotificationService);
  }
}
