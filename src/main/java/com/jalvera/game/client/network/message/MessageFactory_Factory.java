package com.jalvera.game.client.network.message;

import dagger.internal.Factory;

import javax.annotation.processing.Generated;

@Generated(
    value = "dagger.internal.codegen.ComponentProcessor",
    comments = "https://dagger.dev"
)
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class MessageFactory_Factory implements Factory<MessageFactory> {
  @Override
  public MessageFactory get() {
    return newInstance();
  }

  public static MessageFactory_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MessageFactory newInstance() {
    return new MessageFactory();
  }

  private static final class InstanceHolder {
    static final MessageFactory_Factory INSTANCE = new MessageFactory_Factory();
  }
}
