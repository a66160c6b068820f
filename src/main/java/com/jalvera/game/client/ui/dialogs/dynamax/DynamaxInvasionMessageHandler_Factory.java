/*
 * Builds DynamaxInvasionMessageHandler instances for Dagger. Each of the four dependencies is
 * pulled from its own provider at the moment get() is called, then passed in a fixed order to the
 * handler's constructor through newInstance. The two create overloads differ only in provider
 * type: the javax.inject one wraps each argument with Providers.asDaggerProvider first. The only
 * state is the four providers, set once in the constructor.
 */
package com.jalvera.game.client.ui.dialogs.dynamax;

import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.map.MapMetadataProvider;
import com.jalvera.game.client.ui.ClientNotificationService;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class DynamaxInvasionMessageHandler_Factory
    implements Factory<DynamaxInvasionMessageHandler> {
  /**
   * Providers are stored rather than resolved, so every get() asks them again; whether the same
   * dependency object comes back each time depends on the provider.
   */
  private final Provider<MapManager> mapManagerProvider;

  private final Provider<ClientNotificationService> notificationServiceProvider;

  private final Provider<OurPlayerManager> playerManagerProvider;

  private final Provider<MapMetadataProvider> mapMetadataProvider;

  public DynamaxInvasionMessageHandler_Factory(
      Provider<MapManager> mapManagerProvider,
      Provider<ClientNotificationService> notificationServiceProvider,
      Provider<OurPlayerManager> playerManagerProvider,
      Provider<MapMetadataProvider> mapMetadataProvider) {
    this.mapManagerProvider = mapManagerProvider;
    this.notificationServiceProvider = notificationServiceProvider;
    this.playerManagerProvider = playerManagerProvider;
    this.mapMetadataProvider = mapMetadataProvider;
  }

  @Override
  public DynamaxInvasionMessageHandler get() {
    // Resolves all four providers on each call, and newInstance always uses new, so every get()
    // returns a distinct handler.
    return newInstance(
        mapManagerProvider.get(),
        notificationServiceProvider.get(),
        playerManagerProvider.get(),
        mapMetadataProvider.get());
  }

  public static DynamaxInvasionMessageHandler_Factory create(
      javax.inject.Provider<MapManager> mapManagerProvider,
      javax.inject.Provider<ClientNotificationService> notificationServiceProvider,
      javax.inject.Provider<OurPlayerManager> playerManagerProvider,
      javax.inject.Provider<MapMetadataProvider> mapMetadataProvider) {
    // Adapts standard javax.inject providers so that callers holding that interface can still
    // build the factory.
    return new DynamaxInvasionMessageHandler_Factory(
        Providers.asDaggerProvider(mapManagerProvider),
        Providers.asDaggerProvider(notificationServiceProvider),
        Providers.asDaggerProvider(playerManagerProvider),
        Providers.asDaggerProvider(mapMetadataProvider));
  }

  public static DynamaxInvasionMessageHandler_Factory create(
      Provider<MapManager> mapManagerProvider,
      Provider<ClientNotificationService> notificationServiceProvider,
      Provider<OurPlayerManager> playerManagerProvider,
      Provider<MapMetadataProvider> mapMetadataProvider) {
    return new DynamaxInvasionMessageHandler_Factory(
        mapManagerProvider,
        notificationServiceProvider,
        playerManagerProvider,
        mapMetadataProvider);
  }

  /**
   * Lets code that already holds the four dependencies build the handler directly, with no
   * providers involved.
   */
  public static DynamaxInvasionMessageHandler newInstance(
      MapManager mapManager,
      ClientNotificationService notificationService,
      OurPlayerManager playerManager,
      MapMetadataProvider mapMetadataProvider) {
    return new DynamaxInvasionMessageHandler(
        mapManager,
        notificationService,
        playerManager,
        mapMetadataProvider);
  }
}
