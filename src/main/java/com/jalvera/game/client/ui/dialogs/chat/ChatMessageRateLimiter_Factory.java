/*
 * Dagger factory for ChatMessageRateLimiter: get and newInstance call its no-argument constructor,
 * and create returns one factory held in a lazily loaded holder class.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import dagger.internal.Factory;

public final class ChatMessageRateLimiter_Factory implements Factory<ChatMessageRateLimiter> {
  @Override
  public ChatMessageRateLimiter get() {
    return newInstance();
  }

  public static ChatMessageRateLimiter_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ChatMessageRateLimiter newInstance() {
    return new ChatMessageRateLimiter();
  }

  private static final class InstanceHolder {
    static final ChatMessageRateLimiter_Factory INSTANCE = new ChatMessageRateLimiter_Factory();
  }
}
