/*
 * Builds ClientCreator through its no-argument constructor; the factory is stateless, so create
 * always returns the one holder instance, made on first use.
 */
package com.jalvera.game.client;

import dagger.internal.Factory;

/**
 * Provider for ClientCreator. DaggerClientBuilder wraps it in a DoubleCheck, so one game exists.
 */
public final class ClientCreator_Factory implements Factory<ClientCreator> {
  @Override
  public ClientCreator get() {
    return newInstance();
  }

  public static ClientCreator_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ClientCreator newInstance() {
    return new ClientCreator();
  }

  /**
   * The holder class, and so the instance, is loaded only when create is first called.
   */
  private static final class InstanceHolder {
    static final ClientCreator_Factory INSTANCE = new ClientCreator_Factory();
  }
}
