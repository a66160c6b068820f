/*
 * Creates TrainerCardService instances for Dagger from three providers. The providers are stored
 * at construction and read only when get is called, and each get call builds a new service with no
 * caching here. The create overloads accept either javax.inject or Dagger providers, and
 * newInstance takes the dependencies directly.
 */
package com.jalvera.game.client.ui.dialogs.trainer;

import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.ClientNotificationService;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class TrainerCardService_Factory implements Factory<TrainerCardService> {
  private final Provider<MapManager> mapManagerProvider;

  private final Provider<ClientNotificationService> clientNotificationServiceProvider;

  private final Provider<OurPlayerManager> ourPlayerManagerProvider;

  public TrainerCardService_Factory(Provider<MapManager> mapManagerProvider,
      Provider<ClientNotificationService> clientNotificationServiceProvider,
      Provider<OurPlayerManager> ourPlayerManagerProvider) {
    this.mapManagerProvider = mapManagerProvider;
    this.clientNotificationServiceProvider = clientNotificationServiceProvider;
    this.ourPlayerManagerProvider = ourPlayerManagerProvider;
  }

  @Override
  public TrainerCardService get() {
    // Each provider is read at this point, so dependencies are resolved per call rather than when
    // the factory is made.
    return newInstance(mapManagerProvider.get(), clientNotificationServiceProvider.get(), ourPlayerManagerProvider.get());
  }

  public static TrainerCardService_Factory create(
      javax.inject.Provider<MapManager> mapManagerProvider,
      javax.inject.Provider<ClientNotificationService> clientNotificationServiceProvider,
      javax.inject.Provider<OurPlayerManager> ourPlayerManagerProvider) {
    // Each javax.inject provider is converted with Providers.asDaggerProvider so the factory
    // stores one provider type.
    return new TrainerCardService_Factory(Providers.asDaggerProvider(mapManagerProvider), Providers.asDaggerProvider(clientNotificationServiceProvider), Providers.asDaggerProvider(ourPlayerManagerProvider));
  }

  public static TrainerCardService_Factory create(Provider<MapManager> mapManagerProvider,
      Provider<ClientNotificationService> clientNotificationServiceProvider,
      Provider<OurPlayerManager> ourPlayerManagerProvider) {
    return new TrainerCardService_Factory(mapManagerProvider, clientNotificationServiceProvider, ourPlayerManagerProvider);
  }

  /**
   * Skips the providers and calls the injected constructor with the given dependencies.
   */
  public static TrainerCardService newInstance(MapManager mapManager,
      ClientNotificationService clientNotificationService, OurPlayerManager ourPlayerManager) {
    return new TrainerCardService(mapManager, clientNotificationService, ourPlayerManager);
  }
}
