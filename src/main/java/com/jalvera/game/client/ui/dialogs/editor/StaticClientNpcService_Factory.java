/*
 * Dagger factory that builds StaticClientNpcService with its no-argument constructor; create hands
 * out one shared factory held in a lazily loaded holder class, while get and newInstance make a
 * new service on each call.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import dagger.internal.Factory;

public final class StaticClientNpcService_Factory implements Factory<StaticClientNpcService> {
  @Override
  public StaticClientNpcService get() {
    return newInstance();
  }

  public static StaticClientNpcService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static StaticClientNpcService newInstance() {
    return new StaticClientNpcService();
  }

  private static final class InstanceHolder {
    static final StaticClientNpcService_Factory INSTANCE = new StaticClientNpcService_Factory();
  }
}
