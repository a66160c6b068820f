/*
 * Supplies a NetworkService that ClientModule.provideNetworkService builds from a NetworkHandler.
 * Each get() asks the handler provider first, so whatever the handler binding needs is resolved
 * before the service is made. A null service from the module is rejected with a
 * NullPointerException.
 */
package com.jalvera.game.client.injector;

import com.jalvera.game.client.network.NetworkHandler;
import com.jalvera.game.client.network.NetworkService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ClientModule_ProvideNetworkServiceFactory implements Factory<NetworkService> {
  private final ClientModule module;

  private final Provider<NetworkHandler> networkHandlerProvider;

  public ClientModule_ProvideNetworkServiceFactory(ClientModule module,
      Provider<NetworkHandler> networkHandlerProvider) {
    this.module = module;
    this.networkHandlerProvider = networkHandlerProvider;
  }

  @Override
  public NetworkService get() {
    return provideNetworkService(module, networkHandlerProvider.get());
  }

  public static ClientModule_ProvideNetworkServiceFactory create(ClientModule module,
      javax.inject.Provider<NetworkHandler> networkHandlerProvider) {
    // javax.inject providers are wrapped so that the field always holds a Dagger Provider.
    return new ClientModule_ProvideNetworkServiceFactory(module, Providers.<NetworkHandler>asDaggerProvider(networkHandlerProvider));
  }

  public static ClientModule_ProvideNetworkServiceFactory create(ClientModule module,
      Provider<NetworkHandler> networkHandlerProvider) {
    return new ClientModule_ProvideNetworkServiceFactory(module, networkHandlerProvider);
  }

  public static NetworkService provideNetworkService(ClientModule instance,
      NetworkHandler networkHandler) {
    return Preconditions.checkNotNullFromProvides(instance.provideNetworkService(networkHandler));
  }
}
