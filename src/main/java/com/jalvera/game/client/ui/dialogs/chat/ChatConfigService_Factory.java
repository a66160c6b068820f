/*
 * Dagger factory for ChatConfigService. create() returns one shared factory held lazily by
 * InstanceHolder, and each get() or newInstance() call builds a new service through its
 * no-argument constructor.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import dagger.internal.Factory;

public final class ChatConfigService_Factory implements Factory<ChatConfigService> {
  @Override
  public ChatConfigService get() {
    return newInstance();
  }

  public static ChatConfigService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ChatConfigService newInstance() {
    return new ChatConfigService();
  }

  private static final class InstanceHolder {
    static final ChatConfigService_Factory INSTANCE = new ChatConfigService_Factory();
  }
}
