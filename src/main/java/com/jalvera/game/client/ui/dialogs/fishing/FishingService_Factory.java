/*
 * Builds a `FishingService` from four providers: key bindings, network service, message factory
 * and map manager. The instance fetches its dependencies only when `get()` is called, passing them
 * to the constructor through `newInstance`. The static `create` overloads build the factory either
 * from Dagger providers directly or from `javax.inject` providers adapted with
 * `Providers.asDaggerProvider`.
 */
package com.jalvera.game.client.ui.dialogs.fishing;

import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class FishingService_Factory implements Factory<FishingService> {
  /**
   * Each provider is stored as given and not resolved until `get()` runs.
   */
  private final Provider<KeyBindingService> keyBindingServiceProvider;

  private final Provider<NetworkService> networkServiceProvider;

  private final Provider<MessageFactory> messageFactoryProvider;

  private final Provider<MapManager> mapManagerProvider;

  public FishingService_Factory(Provider<KeyBindingService> keyBindingServiceProvider,
      Provider<NetworkService> networkServiceProvider,
      Provider<MessageFactory> messageFactoryProvider, Provider<MapManager> mapManagerProvider) {
    this.keyBindingServiceProvider = keyBindingServiceProvider;
    this.networkServiceProvider = networkServiceProvider;
    this.messageFactoryProvider = messageFactoryProvider;
    this.mapManagerProvider = mapManagerProvider;
  }

  @Override
  public FishingService get() {
    // Queries every provider on each call, in constructor-argument order. Whether this yields new
    // or shared dependency objects depends on the providers themselves.
    return newInstance(keyBindingServiceProvider.get(), networkServiceProvider.get(), messageFactoryProvider.get(), mapManagerProvider.get());
  }

  /**
   * Wraps each `javax.inject.Provider` as a Dagger `Provider`, so both overloads produce the same
   * kind of factory.
   */
  public static FishingService_Factory create(
      javax.inject.Provider<KeyBindingService> keyBindingServiceProvider,
      javax.inject.Provider<NetworkService> networkServiceProvider,
      javax.inject.Provider<MessageFactory> messageFactoryProvider,
      javax.inject.Provider<MapManager> mapManagerProvider) {
    return new FishingService_Factory(Providers.<KeyBindingService>asDaggerProvider(keyBindingServiceProvider), Providers.<NetworkService>asDaggerProvider(networkServiceProvider), Providers.<MessageFactory>asDaggerProvider(messageFactoryProvider), Providers.<MapManager>asDaggerProvider(mapManagerProvider));
  }

  /**
   * Takes Dagger providers directly and passes them through without wrapping.
   */
  public static FishingService_Factory create(Provider<KeyBindingService> keyBindingServiceProvider,
      Provider<NetworkService> networkServiceProvider,
      Provider<MessageFactory> messageFactoryProvider, Provider<MapManager> mapManagerProvider) {
    return new FishingService_Factory(keyBindingServiceProvider, networkServiceProvider, messageFactoryProvider, mapManagerProvider);
  }

  /**
   * Builds the service straight from already-resolved dependencies, without going through any
   * provider.
   */
  public static FishingService newInstance(KeyBindingService keyBindingService,
      NetworkService networkService, MessageFactory messageFactory, MapManager mapManager) {
    return new FishingService(keyBindingService, networkService, messageFactory, mapManager);
  }
}
