/*
 * Builds NetworkHandler instances for dependency injection: each get call resolves a LoginScreen
 * and a ClientCreator from their providers and passes them to newInstance.
 */
package com.jalvera.game.client.network;

import com.jalvera.game.client.ClientCreator;
import com.jalvera.game.client.ui.screens.LoginScreen;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class NetworkHandler_Factory implements Factory<NetworkHandler> {
  private final Provider<LoginScreen> loginScreenProvider;

  private final Provider<ClientCreator> clientCreatorProvider;

  public NetworkHandler_Factory(Provider<LoginScreen> loginScreenProvider,
      Provider<ClientCreator> clientCreatorProvider) {
    this.loginScreenProvider = loginScreenProvider;
    this.clientCreatorProvider = clientCreatorProvider;
  }

  @Override
  public NetworkHandler get() {
    return newInstance(loginScreenProvider.get(), clientCreatorProvider.get());
  }

  /**
   * Wraps both javax.inject providers with Providers.asDaggerProvider, so this overload and the
   * next one build the factory from the same provider type.
   */
  public static NetworkHandler_Factory create(javax.inject.Provider<LoginScreen> loginScreenProvider,
      javax.inject.Provider<ClientCreator> clientCreatorProvider) {
    return new NetworkHandler_Factory(Providers.asDaggerProvider(loginScreenProvider), Providers.asDaggerProvider(clientCreatorProvider));
  }

  public static NetworkHandler_Factory create(Provider<LoginScreen> loginScreenProvider,
      Provider<ClientCreator> clientCreatorProvider) {
    return new NetworkHandler_Factory(loginScreenProvider, clientCreatorProvider);
  }

  /**
   * Constructs the handler directly, which also binds it to the static message queue in
   * ClientModule.
   */
  public static NetworkHandler newInstance(LoginScreen loginScreen, ClientCreator clientCreator) {
    return new NetworkHandler(loginScreen, clientCreator);
  }
}
