/*
 * Builds AchievementService objects for dependency injection. Each get() call takes a MapManager
 * and a ClientNotificationService from the stored providers and hands them to newInstance, which
 * calls the constructor. Nothing is cached here, so every get() builds a new service. The two
 * create overloads differ only in the provider type they accept: javax.inject providers are
 * wrapped with Providers.asDaggerProvider first.
 */
package com.jalvera.game.client.ui.dialogs.achievements;

import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.ClientNotificationService;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AchievementService_Factory implements Factory<AchievementService> {
  private final Provider<MapManager> mapManagerProvider;

  private final Provider<ClientNotificationService> clientNotificationServiceProvider;

  public AchievementService_Factory(Provider<MapManager> mapManagerProvider,
      Provider<ClientNotificationService> clientNotificationServiceProvider) {
    this.mapManagerProvider = mapManagerProvider;
    this.clientNotificationServiceProvider = clientNotificationServiceProvider;
  }

  @Override
  public AchievementService get() {
    return newInstance(mapManagerProvider.get(), clientNotificationServiceProvider.get());
  }

  public static AchievementService_Factory create(javax.inject.Provider<MapManager> mapManagerProvider,
      javax.inject.Provider<ClientNotificationService> clientNotificationServiceProvider) {
    return new AchievementService_Factory(Providers.asDaggerProvider(mapManagerProvider), Providers.asDaggerProvider(clientNotificationServiceProvider));
  }

  public static AchievementService_Factory create(Provider<MapManager> mapManagerProvider,
      Provider<ClientNotificationService> clientNotificationServiceProvider) {
    return new AchievementService_Factory(mapManagerProvider, clientNotificationServiceProvider);
  }

  /**
   * Builds the service straight from given dependencies without any provider, so it can be used
   * outside injection.
   */
  public static AchievementService newInstance(MapManager mapManager,
      ClientNotificationService clientNotificationService) {
    return new AchievementService(mapManager, clientNotificationService);
  }
}
