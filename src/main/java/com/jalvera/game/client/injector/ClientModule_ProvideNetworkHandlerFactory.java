/*
 * Supplies a NetworkHandler to the Dagger graph. get() pulls a LoginScreen and then a
 * ClientCreator from the stored providers. It passes them with the module to
 * ClientModule.provideNetworkHandler through the static provideNetworkHandler, which refuses a
 * null result. The two create overloads differ only in whether the providers are javax.inject ones
 * that must first be wrapped.
 */
package com.jalvera.game.client.injector;

import com.jalvera.game.client.ClientCreator;
import com.jalvera.game.client.network.NetworkHandler;
import com.jalvera.game.client.ui.screens.LoginScreen;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ClientModule_ProvideNetworkHandlerFactory implements Factory<NetworkHandler> {
  private final ClientModule module;

  private final Provider<LoginScreen> loginScreenProvider;

  private final Provider<ClientCreator> clientCreatorProvider;

  public ClientModule_ProvideNetworkHandlerFactory(ClientModule module,
      Provider<LoginScreen> loginScreenProvider, Provider<ClientCreator> clientCreatorProvider) {
    this.module = module;
    this.loginScreenProvider = loginScreenProvider;
    this.clientCreatorProvider = clientCreatorProvider;
  }

  @Override
  public NetworkHandler get() {
    return provideNetworkHandler(module, loginScreenProvider.get(), clientCreatorProvider.get());
  }

  public static ClientModule_ProvideNetworkHandlerFactory create(ClientModule module,
      javax.inject.Provider<LoginScreen> loginScreenProvider,
      javax.inject.Provider<ClientCreator> clientCreatorProvider) {
    // Wrapping with Providers.asDaggerProvider lets both overloads store the same field types.
    return new ClientModule_ProvideNetworkHandlerFactory(module, Providers.<LoginScreen>asDaggerProvider(loginScreenProvider), Providers.<ClientCreator>asDaggerProvider(clientCreatorProvider));
  }

  public static ClientModule_ProvideNetworkHandlerFactory create(ClientModule module,
      Provider<LoginScreen> loginScreenProvider, Provider<ClientCreator> clientCreatorProvider) {
    return new ClientModule_ProvideNetworkHandlerFactory(module, loginScreenProvider, clientCreatorProvider);
  }

  public static NetworkHandler provideNetworkHandler(ClientModule instance,
      LoginScreen loginScreen, ClientCreator clientCreator) {
    // A null from the module method raises a NullPointerException here instead of reaching
    // dependents such as the NetworkService factory.
    return Preconditions.checkNotNullFromProvides(instance.provideNetworkHandler(loginScreen, clientCreator));
  }
}
