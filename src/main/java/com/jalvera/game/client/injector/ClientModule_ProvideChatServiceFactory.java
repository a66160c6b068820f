/*
 * Adapts ClientModule.provideChatService to Dagger's Factory interface. It holds the module plus
 * providers for the config service and map manager, and each get() fetches both, calls the module
 * method and rejects a null result.
 */
package com.jalvera.game.client.injector;

import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.chat.ChatConfigService;
import com.jalvera.game.client.ui.dialogs.chat.ChatService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class ClientModule_ProvideChatServiceFactory implements Factory<ChatService> {
  private final ClientModule module;

  private final Provider<ChatConfigService> chatConfigServiceProvider;

  private final Provider<MapManager> mapManagerProvider;

  public ClientModule_ProvideChatServiceFactory(ClientModule module,
      Provider<ChatConfigService> chatConfigServiceProvider,
      Provider<MapManager> mapManagerProvider) {
    this.module = module;
    this.chatConfigServiceProvider = chatConfigServiceProvider;
    this.mapManagerProvider = mapManagerProvider;
  }

  /**
   * No caching here: every get() resolves both dependencies again and runs the module method,
   * which builds a new ChatService and reads the ChatDialog from HackInjector at that moment.
   */
  @Override
  public ChatService get() {
    return provideChatService(module, chatConfigServiceProvider.get(), mapManagerProvider.get());
  }

  /**
   * Overload for javax.inject providers, which are wrapped with Providers.asDaggerProvider; the
   * overload below takes Dagger providers as they are.
   */
  public static ClientModule_ProvideChatServiceFactory create(ClientModule module,
      javax.inject.Provider<ChatConfigService> chatConfigServiceProvider,
      javax.inject.Provider<MapManager> mapManagerProvider) {
    return new ClientModule_ProvideChatServiceFactory(module, Providers.asDaggerProvider(chatConfigServiceProvider), Providers.asDaggerProvider(mapManagerProvider));
  }

  public static ClientModule_ProvideChatServiceFactory create(ClientModule module,
      Provider<ChatConfigService> chatConfigServiceProvider,
      Provider<MapManager> mapManagerProvider) {
    return new ClientModule_ProvideChatServiceFactory(module, chatConfigServiceProvider, mapManagerProvider);
  }

  /**
   * checkNotNullFromProvides throws NullPointerException if the module method returns null, so
   * this path never passes null into the graph.
   */
  public static ChatService provideChatService(ClientModule instance,
      ChatConfigService chatConfigService, MapManager mapManager) {
    return Preconditions.checkNotNullFromProvides(instance.provideChatService(chatConfigService, mapManager));
  }
}
