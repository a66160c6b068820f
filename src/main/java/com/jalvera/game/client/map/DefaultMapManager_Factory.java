/*
 * Builds DefaultMapManager objects by calling its constructor directly with six dependencies,
 * instead of going through ClientModule.provideMapManager as the module factory does. The
 * providers given at construction are queried on every get() in argument order, and the results
 * are passed to the static newInstance. No null check is made on the result, because a constructor
 * cannot return null. The create overloads accept either javax.inject providers, which are
 * wrapped, or Dagger providers, which are stored as given.
 */
package com.jalvera.game.client.map;

import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.sound.SoundManager;
import com.jalvera.game.client.ui.dialogs.editor.StaticClientNpcService;
import com.jalvera.game.client.ui.dialogs.speech.SpeechManager;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class DefaultMapManager_Factory implements Factory<DefaultMapManager> {
  private final Provider<MapMetadataProvider> mapMetadataProvider;

  // The field names differ from ClientModule_ProvideMapManagerFactory, but the six dependency
  // types come in the same order there and here, so newInstance and provideMapManager take
  // matching argument lists.
  private final Provider<StaticClientNpcService> clientNpcServiceProvider;

  private final Provider<NetworkService> networkServiceProvider;

  private final Provider<MessageFactory> messageFactoryProvider;

  private final Provider<SoundManager> soundManagerProvider;

  private final Provider<SpeechManager> speechManagerProvider;

  public DefaultMapManager_Factory(Provider<MapMetadataProvider> mapMetadataProvider,
      Provider<StaticClientNpcService> clientNpcServiceProvider,
      Provider<NetworkService> networkServiceProvider,
      Provider<MessageFactory> messageFactoryProvider, Provider<SoundManager> soundManagerProvider,
      Provider<SpeechManager> speechManagerProvider) {
    this.mapMetadataProvider = mapMetadataProvider;
    this.clientNpcServiceProvider = clientNpcServiceProvider;
    this.networkServiceProvider = networkServiceProvider;
    this.messageFactoryProvider = messageFactoryProvider;
    this.soundManagerProvider = soundManagerProvider;
    this.speechManagerProvider = speechManagerProvider;
  }

  @Override
  public DefaultMapManager get() {
    // Each call constructs a new DefaultMapManager. Its dependencies are only as fresh or as
    // shared as their providers make them, and arguments resolve left to right, so a failing
    // provider stops construction.
    return newInstance(mapMetadataProvider.get(), clientNpcServiceProvider.get(), networkServiceProvider.get(), messageFactoryProvider.get(), soundManagerProvider.get(), speechManagerProvider.get());
  }

  public static DefaultMapManager_Factory create(
      javax.inject.Provider<MapMetadataProvider> mapMetadataProvider,
      javax.inject.Provider<StaticClientNpcService> clientNpcServiceProvider,
      javax.inject.Provider<NetworkService> networkServiceProvider,
      javax.inject.Provider<MessageFactory> messageFactoryProvider,
      javax.inject.Provider<SoundManager> soundManagerProvider,
      javax.inject.Provider<SpeechManager> speechManagerProvider) {
    // Providers.asDaggerProvider adapts each javax.inject provider to the Dagger Provider type the
    // constructor expects.
    return new DefaultMapManager_Factory(Providers.<MapMetadataProvider>asDaggerProvider(mapMetadataProvider), Providers.<StaticClientNpcService>asDaggerProvider(clientNpcServiceProvider), Providers.<NetworkService>asDaggerProvider(networkServiceProvider), Providers.<MessageFactory>asDaggerProvider(messageFactoryProvider), Providers.<SoundManager>asDaggerProvider(soundManagerProvider), Providers.<SpeechManager>asDaggerProvider(speechManagerProvider));
  }

  public static DefaultMapManager_Factory create(Provider<MapMetadataProvider> mapMetadataProvider,
      Provider<StaticClientNpcService> clientNpcServiceProvider,
      Provider<NetworkService> networkServiceProvider,
      Provider<MessageFactory> messageFactoryProvider, Provider<SoundManager> soundManagerProvider,
      Provider<SpeechManager> speechManagerProvider) {
    return new DefaultMapManager_Factory(mapMetadataProvider, clientNpcServiceProvider, networkServiceProvider, messageFactoryProvider, soundManagerProvider, speechManagerProvider);
  }

  // Usable without a factory when the dependencies are already in hand. It passes them straight to
  // the DefaultMapManager constructor in the same order.
  public static DefaultMapManager newInstance(MapMetadataProvider mapMetadataProvider,
      StaticClientNpcService clientNpcService, NetworkService networkService,
      MessageFactory messageFactory, SoundManager soundManager, SpeechManager speechManager) {
    return new DefaultMapManager(mapMetadataProvider, clientNpcService, networkService, messageFactory, soundManager, speechManager);
  }
}
