/*
 * Builds DefaultNetworkService instances for dependency injection: get resolves the NetworkHandler
 * through the stored provider on each call and passes it to newInstance.
 */
package com.jalvera.game.client.network;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class DefaultNetworkService_Factory implements Factory<DefaultNetworkService> {
  private final Provider<NetworkHandler> networkHandlerProvider;

  public DefaultNetworkService_Factory(Provider<NetworkHandler> networkHandlerProvider) {
    this.networkHandlerProvider = networkHandlerProvider;
  }

  @Override
  public DefaultNetworkService get() {
    return newInstance(networkHandlerProvider.get());
  }

  /**
   * Accepts a javax.inject provider and wraps it with Providers.asDaggerProvider, so both create
   * overloads end up holding the same provider type.
   */
  public static DefaultNetworkService_Factory create(
      javax.inject.Provider<NetworkHandler> networkHandlerProvider) {
    return new DefaultNetworkService_Factory(Providers.asDaggerProvider(networkHandlerProvider));
  }

  public static DefaultNetworkService_Factory create(Provider<NetworkHandler> networkHandlerProvider) {
    return new DefaultNetworkService_Factory(networkHandlerProvider);
  }

  public static DefaultNetworkService newInstance(NetworkHandler networkHandler) {
    return new DefaultNetworkService(networkHandler);
  }
}
