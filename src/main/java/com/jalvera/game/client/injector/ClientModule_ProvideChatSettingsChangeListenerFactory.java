/*
 * Wraps ClientModule.provideChatSettingsChangeListener as a Dagger Factory; get() calls the module
 * each time and passes the result through the null check.
 */
package com.jalvera.game.client.injector;

import com.jalvera.game.client.ui.dialogs.chat.ChatSettingsChangeListener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ClientModule_ProvideChatSettingsChangeListenerFactory implements Factory<ChatSettingsChangeListener> {
  private final ClientModule module;

  public ClientModule_ProvideChatSettingsChangeListenerFactory(ClientModule module) {
    this.module = module;
  }

  @Override
  public ChatSettingsChangeListener get() {
    return provideChatSettingsChangeListener(module);
  }

  public static ClientModule_ProvideChatSettingsChangeListenerFactory create(ClientModule module) {
    return new ClientModule_ProvideChatSettingsChangeListenerFactory(module);
  }

  /**
   * The module returns HackInjector.CHAT_DIALOG, so this throws NullPointerException when no chat
   * dialog has been registered yet.
   */
  public static ChatSettingsChangeListener provideChatSettingsChangeListener(ClientModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideChatSettingsChangeListener());
  }
}
