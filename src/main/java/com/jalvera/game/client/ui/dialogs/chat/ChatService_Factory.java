/*
 * Builds ChatService instances for dependency injection from three providers: the chat dialog, the
 * chat config service and the map manager. Each get call pulls a value from every provider and
 * passes them to the constructor.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import com.jalvera.game.client.map.MapManager;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class ChatService_Factory implements Factory<ChatService> {
  private final Provider<ChatDialog> chatDialogProvider;

  private final Provider<ChatConfigService> chatConfigServiceProvider;

  private final Provider<MapManager> mapManagerProvider;

  public ChatService_Factory(
      Provider<ChatDialog> chatDialogProvider,
      Provider<ChatConfigService> chatConfigServiceProvider,
      Provider<MapManager> mapManagerProvider) {
    this.chatDialogProvider = chatDialogProvider;
    this.chatConfigServiceProvider = chatConfigServiceProvider;
    this.mapManagerProvider = mapManagerProvider;
  }

  /**
   * Creates a new service on every call. This method does not cache, so any single-instance
   * behaviour must come from whoever holds the factory.
   */
  @Override
  public ChatService get() {
    return newInstance(chatDialogProvider.get(), chatConfigServiceProvider.get(), mapManagerProvider.get());
  }

  /**
   * Accepts plain javax.inject providers and wraps each with Providers.asDaggerProvider, so both
   * provider kinds end up in the same fields.
   */
  public static ChatService_Factory create(javax.inject.Provider<ChatDialog> chatDialogProvider,
      javax.inject.Provider<ChatConfigService> chatConfigServiceProvider,
      javax.inject.Provider<MapManager> mapManagerProvider) {
    return new ChatService_Factory(Providers.asDaggerProvider(chatDialogProvider), Providers.asDaggerProvider(chatConfigServiceProvider), Providers.asDaggerProvider(mapManagerProvider));
  }

  public static ChatService_Factory create(Provider<ChatDialog> chatDialogProvider,
      Provider<ChatConfigService> chatConfigServiceProvider,
      Provider<MapManager> mapManagerProvider) {
    return new ChatService_Factory(chatDialogProvider, chatConfigServiceProvider, mapManagerProvider);
  }

  /**
   * Builds the service directly from given dependencies without providers. get also goes through
   * here.
   */
  public static ChatService newInstance(ChatDialog chatDialog, ChatConfigService chatConfigService,
      MapManager mapManager) {
    return new ChatService(chatDialog, chatConfigService, mapManager);
  }
}
