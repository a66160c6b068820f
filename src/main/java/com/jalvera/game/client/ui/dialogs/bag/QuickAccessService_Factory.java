/*
 * Builds QuickAccessService objects, which need no dependencies. create() returns one shared
 * factory held in a holder class that is set up on first use, but get() still builds a new service
 * on each call.
 */
package com.jalvera.game.client.ui.dialogs.bag;

import dagger.internal.Factory;

public final class QuickAccessService_Factory implements Factory<QuickAccessService> {
  @Override
  public QuickAccessService get() {
    return newInstance();
  }

  public static QuickAccessService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static QuickAccessService newInstance() {
    return new QuickAccessService();
  }

  private static final class InstanceHolder {
    static final QuickAccessService_Factory INSTANCE = new QuickAccessService_Factory();
  }
}
