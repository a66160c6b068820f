/*
 * Supplies a MapManager to the Dagger graph by calling ClientModule.provideMapManager with six
 * dependencies taken from providers. The module and providers are stored at construction. Each
 * get() asks every provider for a value in a fixed order, then hands them with the module to the
 * static provideMapManager, which rejects a null result. Callers holding javax.inject providers
 * use the create overload that wraps them, and callers holding Dagger providers use the overload
 * that stores them as given.
 */
package com.jalvera.game.client.injector;

import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.map.MapMetadataProvider;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.sound.SoundManager;
import com.jalvera.game.client.ui.dialogs.editor.StaticClientNpcService;
import com.jalvera.game.client.ui.dialogs.speech.SpeechManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ClientModule_ProvideMapManagerFactory implements Factory<MapManager> {
  // The same module instance is used on every get(), so any state the module keeps is seen by each
  // MapManager it builds.
  private final ClientModule module;

  // Each provider is queried once per get() call, so whether MapManager instances share a
  // dependency depends on how that provider is bound, not on this class.
  private final Provider<MapMetadataProvider> mapMetadataProvider;

  private final Provider<StaticClientNpcService> staticClientNpcServiceProvider;

  private final Provider<NetworkService> networkServiceProvider;

  private final Provider<MessageFactory> messageFactoryProvider;

  private final Provider<SoundManager> soundManagerProvider;

  private final Provider<SpeechManager> speechManagerProvider;

  public ClientModule_ProvideMapManagerFactory(ClientModule module,
      Provider<MapMetadataProvider> mapMetadataProvider,
      Provider<StaticClientNpcService> staticClientNpcServiceProvider,
      Provider<NetworkService> networkServiceProvider,
      Provider<MessageFactory> messageFactoryProvider, Provider<SoundManager> soundManagerProvider,
      Provider<SpeechManager> speechManagerProvider) {
    this.module = module;
    this.mapMetadataProvider = mapMetadataProvider;
    this.staticClientNpcServiceProvider = staticClientNpcServiceProvider;
    this.networkServiceProvider = networkServiceProvider;
    this.messageFactoryProvider = messageFactoryProvider;
    this.soundManagerProvider = soundManagerProvider;
    this.speechManagerProvider = speechManagerProvider;
  }

  @Override
  public MapManager get() {
    // Java evaluates these arguments left to right, so the metadata provider is asked first and
    // the speech manager last. A provider that throws stops the build before the module method is
    // reached.
    return provideMapManager(module, mapMetadataProvider.get(), staticClientNpcServiceProvider.get(), networkServiceProvider.get(), messageFactoryProvider.get(), soundManagerProvider.get(), speechManagerProvider.get());
  }

  public static ClientModule_ProvideMapManagerFactory create(ClientModule module,
      javax.inject.Provider<MapMetadataProvider> mapMetadataProvider,
      javax.inject.Provider<StaticClientNpcService> staticClientNpcServiceProvider,
      javax.inject.Provider<NetworkService> networkServiceProvider,
      javax.inject.Provider<MessageFactory> messageFactoryProvider,
      javax.inject.Provider<SoundManager> soundManagerProvider,
      javax.inject.Provider<SpeechManager> speechManagerProvider) {
    // Providers.asDaggerProvider adapts each javax.inject provider so that the fields hold a
    // single provider type.
    return new ClientModule_ProvideMapManagerFactory(module, Providers.<MapMetadataProvider>asDaggerProvider(mapMetadataProvider), Providers.<StaticClientNpcService>asDaggerProvider(staticClientNpcServiceProvider), Providers.<NetworkService>asDaggerProvider(networkServiceProvider), Providers.<MessageFactory>asDaggerProvider(messageFactoryProvider), Providers.<SoundManager>asDaggerProvider(soundManagerProvider), Providers.<SpeechManager>asDaggerProvider(speechManagerProvider));
  }

  public static ClientModule_ProvideMapManagerFactory create(ClientModule module,
      Provider<MapMetadataProvider> mapMetadataProvider,
      Provider<StaticClientNpcService> staticClientNpcServiceProvider,
      Provider<NetworkService> networkServiceProvider,
      Provider<MessageFactory> messageFactoryProvider, Provider<SoundManager> soundManagerProvider,
      Provider<SpeechManager> speechManagerProvider) {
    // Dagger providers need no adapting and are stored unchanged.
    return new ClientModule_ProvideMapManagerFactory(module, mapMetadataProvider, staticClientNpcServiceProvider, networkServiceProvider, messageFactoryProvider, soundManagerProvider, speechManagerProvider);
  }

  // Static entry point that makes the same call without a factory instance.
  // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
  // get() never hands null to dependents.
  public static MapManager provideMapManager(ClientModule instance,
      MapMetadataProvider mapMetadataProvider, StaticClientNpcService staticClientNpcService,
      NetworkService networkService, MessageFactory messageFactory, SoundManager soundManager,
      SpeechManager speechManager) {
    return Preconditions.checkNotNullFromProvides(instance.provideMapManager(mapMetadataProvider, staticClientNpcService, networkService, messageFactory, soundManager, speechManager));
  }
}
