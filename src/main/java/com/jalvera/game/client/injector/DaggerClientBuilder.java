/*
 * Assembles the game client's object graph with Dagger. A builder picks a ClientModule, and a
 * private component implementation wires one lazily created, cached provider for each service,
 * loader and manager. The constructor fills those providers in three passes. Each provider must be
 * assigned before any later provider that takes it as a dependency, so the assignment order
 * matters. Callers then fetch objects through the ClientBuilder accessor methods, each of which
 * forwards to one cached provider, so repeated calls on the same component return the same
 * instance. Module-backed bindings go through ClientModule; the rest come from their own factories
 * without it.
 */
package com.jalvera.game.client.injector;

import com.google.gson.Gson;
import com.jalvera.common.crew.CrewExperienceDataLoader;
import com.jalvera.common.crew.CrewExperienceDataLoader_Factory;
import com.jalvera.common.crew.CrewSkillTreeDataLoader;
import com.jalvera.common.crew.CrewSkillTreeDataLoader_Factory;
import com.jalvera.common.data.AbilityDataLoader;
import com.jalvera.common.data.AbilityDataLoader_Factory;
import com.jalvera.common.data.CrewLogoDataLoader;
import com.jalvera.common.data.CrewLogoDataLoader_Factory;
import com.jalvera.common.data.FlavorTextDataLoader;
import com.jalvera.common.data.FlavorTextDataLoader_Factory;
import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.data.ItemDataLoader_Factory;
import com.jalvera.common.data.MapsMetadataLoader;
import com.jalvera.common.data.MapsMetadataLoader_Factory;
import com.jalvera.common.data.MountDataLoader;
import com.jalvera.common.data.MountDataLoader_Factory;
import com.jalvera.common.data.PBOPokemonDataLoader;
import com.jalvera.common.data.PBOPokemonDataLoader_Factory;
import com.jalvera.common.data.PickaxeSkinDataLoader;
import com.jalvera.common.data.PickaxeSkinDataLoader_Factory;
import com.jalvera.common.data.ShowdownMoveDataProvider;
import com.jalvera.common.data.ShowdownMoveDataProvider_Factory;
import com.jalvera.common.expeditions.MapObjectiveDataProvider;
import com.jalvera.common.expeditions.MapObjectiveDataProvider_Factory;
import com.jalvera.common.expeditions.PrefixDataProvider;
import com.jalvera.common.expeditions.PrefixDataProvider_Factory;
import com.jalvera.common.expeditions.SuffixDataProvider;
import com.jalvera.common.expeditions.SuffixDataProvider_Factory;
import com.jalvera.common.fishing.FishingMilestonesDataLoader;
import com.jalvera.common.fishing.FishingMilestonesDataLoader_Factory;
import com.jalvera.common.pass.CurrentSeasonGamePassesDataLoader;
import com.jalvera.common.pass.CurrentSeasonGamePassesDataLoader_Factory;
import com.jalvera.common.pass.GamePassExperienceDataLoader;
import com.jalvera.common.pass.GamePassExperienceDataLoader_Factory;
import com.jalvera.common.pass.GamePassRewardDataLoader;
import com.jalvera.common.pass.GamePassRewardDataLoader_Factory;
import com.jalvera.common.statistics.PlayerStatDescriptionDataLoader;
import com.jalvera.common.statistics.PlayerStatDescriptionDataLoader_Factory;
import com.jalvera.game.client.ClientCreator;
import com.jalvera.game.client.ClientCreator_Factory;
import com.jalvera.game.client.assets.loader.LoadingScreenAssetsLoader;
import com.jalvera.game.client.battle.FileBattleLogRecorder;
import com.jalvera.game.client.battle.FileBattleLogRecorder_Factory;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager_Factory;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.map.MapMetadataProvider;
import com.jalvera.game.client.map.MapMetadataProvider_Factory;
import com.jalvera.game.client.network.NetworkHandler;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.network.message.MessageFactory_Factory;
import com.jalvera.game.client.sound.SoundManager;
import com.jalvera.game.client.sound.SoundManager_Factory;
import com.jalvera.game.client.ui.ClientNotificationService;
import com.jalvera.game.client.ui.accessibility.AccessibilityShaderManager;
import com.jalvera.game.client.ui.accessibility.AccessibilityShaderManager_Factory;
import com.jalvera.game.client.ui.dialogs.LanguageChangeListenerRegistrar;
import com.jalvera.game.client.ui.dialogs.LanguageChangeListenerRegistrar_Factory;
import com.jalvera.game.client.ui.dialogs.MobileControlChangeListenerRegistrar;
import com.jalvera.game.client.ui.dialogs.MobileControlChangeListenerRegistrar_Factory;
import com.jalvera.game.client.ui.dialogs.account.SelectStarterService;
import com.jalvera.game.client.ui.dialogs.account.SelectStarterService_Factory;
import com.jalvera.game.client.ui.dialogs.achievements.AchievementService;
import com.jalvera.game.client.ui.dialogs.achievements.AchievementService_Factory;
import com.jalvera.game.client.ui.dialogs.bag.CustomCategoryService;
import com.jalvera.game.client.ui.dialogs.bag.CustomCategoryService_Factory;
import com.jalvera.game.client.ui.dialogs.bag.QuickAccessService;
import com.jalvera.game.client.ui.dialogs.bag.QuickAccessService_Factory;
import com.jalvera.game.client.ui.dialogs.box.PokemonStorageBoxService;
import com.jalvera.game.client.ui.dialogs.box.PokemonStorageBoxService_Factory;
import com.jalvera.game.client.ui.dialogs.casino.CasinoService;
import com.jalvera.game.client.ui.dialogs.casino.CasinoService_Factory;
import com.jalvera.game.client.ui.dialogs.chat.ChatConfigService;
import com.jalvera.game.client.ui.dialogs.chat.ChatConfigService_Factory;
import com.jalvera.game.client.ui.dialogs.chat.ChatMessageRateLimiter;
import com.jalvera.game.client.ui.dialogs.chat.ChatMessageRateLimiter_Factory;
import com.jalvera.game.client.ui.dialogs.chat.ChatService;
import com.jalvera.game.client.ui.dialogs.chat.ChatSettingsChangeListener;
import com.jalvera.game.client.ui.dialogs.dynamax.DynamaxInvasionMessageHandler;
import com.jalvera.game.client.ui.dialogs.dynamax.DynamaxInvasionMessageHandler_Factory;
import com.jalvera.game.client.ui.dialogs.editor.StaticClientNpcService;
import com.jalvera.game.client.ui.dialogs.editor.StaticClientNpcService_Factory;
import com.jalvera.game.client.ui.dialogs.fishing.FishingService;
import com.jalvera.game.client.ui.dialogs.fishing.FishingService_Factory;
import com.jalvera.game.client.ui.dialogs.mining.MiningUIService;
import com.jalvera.game.client.ui.dialogs.mining.MiningUIService_Factory;
import com.jalvera.game.client.ui.dialogs.ranked.RankedBattleService;
import com.jalvera.game.client.ui.dialogs.ranked.RankedBattleService_Factory;
import com.jalvera.game.client.ui.dialogs.score.LeaderboardAndScoreUIService;
import com.jalvera.game.client.ui.dialogs.score.LeaderboardAndScoreUIService_Factory;
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService;
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService_Factory;
import com.jalvera.game.client.ui.dialogs.speech.SpeechManager;
import com.jalvera.game.client.ui.dialogs.speech.SpeechManager_Factory;
import com.jalvera.game.client.ui.dialogs.trainer.TrainerCardService;
import com.jalvera.game.client.ui.dialogs.trainer.TrainerCardService_Factory;
import com.jalvera.game.client.ui.screens.LoginScreen;
import com.jalvera.game.client.ui.screens.LoginScreen_Factory;
import com.jalvera.game.client.util.AssetsURLResolverService;
import com.jalvera.game.client.util.AssetsURLResolverService_Factory;
import com.jalvera.game.client.util.GameAnalyticsService;
import com.jalvera.game.client.util.GameAnalyticsService_Factory;
import com.jalvera.game.client.util.ModTools;
import com.jalvera.game.client.util.ModTools_Factory;
import com.jalvera.game.client.util.StorageOrRemoteFileDownloader;
import com.jalvera.game.client.util.StorageOrRemoteFileDownloader_Factory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Entry point that holds only static factory methods; the private constructor below blocks
 * instantiation.
 */
public final class DaggerClientBuilder {
  private DaggerClientBuilder() {}

  /**
   * Returns a fresh Builder so a caller can supply its own ClientModule before build(); each call
   * is independent of the others.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Shortcut for builder().build() with no module set, so the resulting component always uses a
   * default new ClientModule().
   */
  public static ClientBuilder create() {
    return new Builder().build();
  }

  /**
   * Collects the optional module; build() can be called more than once, and each call yields a
   * separate component with its own caches.
   */
  public static final class Builder {
    /**
     * Stays null until clientModule(...) is called; build() replaces null with a default module.
     */
    private ClientModule clientModule;

    private Builder() {}

    /**
     * Replaces any earlier module on this builder; Preconditions.checkNotNull throws
     * NullPointerException for a null argument, so passing null cannot reset the builder to the
     * default.
     */
    public Builder clientModule(ClientModule clientModule) {
      this.clientModule = Preconditions.checkNotNull(clientModule);
      return this;
    }

    public ClientBuilder build() {
      // The default is written into the field, so a second build() on the same Builder reuses that
      // same ClientModule instance, while the two components still keep separate cached objects.
      if (clientModule == null) {
        this.clientModule = new ClientModule();
      }
      // The component constructor wires every provider immediately but creates no service objects
      // yet, because each provider only builds its object on the first get().
      return new ClientBuilderImpl(clientModule);
    }
  }

  /**
   * Component implementation in which every field is a DoubleCheck-wrapped provider, so each
   * binding is created at most once per ClientBuilderImpl, on the first get(); the cache belongs
   * to this instance, not to the class.
   */
  private static final class ClientBuilderImpl implements ClientBuilder {
    private final ClientBuilderImpl clientBuilderImpl = this;

    private Provider<LoginScreen> loginScreenProvider;

    private Provider<ClientCreator> clientCreatorProvider;

    private Provider<NetworkHandler> provideNetworkHandlerProvider;

    private Provider<NetworkService> provideNetworkServiceProvider;

    private Provider<MapMetadataProvider> mapMetadataProvider;

    private Provider<StaticClientNpcService> staticClientNpcServiceProvider;

    private Provider<MessageFactory> messageFactoryProvider;

    private Provider<SoundManager> soundManagerProvider;

    private Provider<SpeechManager> speechManagerProvider;

    private Provider<MapManager> provideMapManagerProvider;

    private Provider<OurPlayerManager> ourPlayerManagerProvider;

    private Provider<ChatConfigService> chatConfigServiceProvider;

    private Provider<ChatService> provideChatServiceProvider;

    private Provider<ChatSettingsChangeListener> provideChatSettingsChangeListenerProvider;

    private Provider<ModTools> modToolsProvider;

    private Provider<LanguageChangeListenerRegistrar> languageChangeListenerRegistrarProvider;

    private Provider<ClientNotificationService> provideClientNotificationServiceProvider;

    private Provider<Gson> provideGsonProvider;

    private Provider<KeyBindingService> keyBindingServiceProvider;

    private Provider<LoadingScreenAssetsLoader> provideLoadingScreenAssetLoaderProvider;

    private Provider<ItemDataLoader> itemDataLoaderProvider;

    private Provider<PlayerStatDescriptionDataLoader> playerStatDescriptionDataLoaderProvider;

    private Provider<PBOPokemonDataLoader> pBOPokemonDataLoaderProvider;

    private Provider<ShowdownMoveDataProvider> showdownMoveDataProvider;

    private Provider<MapsMetadataLoader> mapsMetadataLoaderProvider;

    private Provider<MountDataLoader> mountDataLoaderProvider;

    private Provider<ChatMessageRateLimiter> chatMessageRateLimiterProvider;

    private Provider<FileBattleLogRecorder> fileBattleLogRecorderProvider;

    private Provider<AchievementService> achievementServiceProvider;

    private Provider<AccessibilityShaderManager> accessibilityShaderManagerProvider;

    private Provider<TrainerCardService> trainerCardServiceProvider;

    private Provider<PokemonStorageBoxService> pokemonStorageBoxServiceProvider;

    private Provider<SelectStarterService> selectStarterServiceProvider;

    private Provider<QuickAccessService> quickAccessServiceProvider;

    private Provider<CustomCategoryService> customCategoryServiceProvider;

    private Provider<FishingService> fishingServiceProvider;

    private Provider<Gson> provideUnderscoreGsonProvider;

    private Provider<CrewSkillTreeDataLoader> crewSkillTreeDataLoaderProvider;

    private Provider<CrewExperienceDataLoader> crewExperienceDataLoaderProvider;

    private Provider<GamePassRewardDataLoader> gamePassRewardDataLoaderProvider;

    private Provider<GamePassExperienceDataLoader> gamePassExperienceDataLoaderProvider;

    private Provider<CrewLogoDataLoader> crewLogoDataLoaderProvider;

    private Provider<CurrentSeasonGamePassesDataLoader> currentSeasonGamePassesDataLoaderProvider;

    private Provider<DynamaxInvasionMessageHandler> dynamaxInvasionMessageHandlerProvider;

    private Provider<RankedBattleService> rankedBattleServiceProvider;

    private Provider<CasinoService> casinoServiceProvider;

    private Provider<GameAnalyticsService> gameAnalyticsServiceProvider;

    private Provider<AssetsURLResolverService> assetsURLResolverServiceProvider;

    private Provider<StorageOrRemoteFileDownloader> storageOrRemoteFileDownloaderProvider;

    private Provider<LeaderboardAndScoreUIService> leaderboardAndScoreUIServiceProvider;

    private Provider<MiningUIService> miningUIServiceProvider;

    private Provider<PickaxeSkinDataLoader> pickaxeSkinDataLoaderProvider;

    private Provider<AbilityDataLoader> abilityDataLoaderProvider;

    private Provider<FlavorTextDataLoader> flavorTextDataLoaderProvider;

    private Provider<MapObjectiveDataProvider> mapObjectiveDataProvider;

    private Provider<PrefixDataProvider> prefixDataProvider;

    private Provider<SuffixDataProvider> suffixDataProvider;

    private Provider<MobileControlChangeListenerRegistrar> mobileControlChangeListenerRegistrarProvider;

    private Provider<FishingMilestonesDataLoader> fishingMilestonesDataLoaderProvider;

    /**
     * Runs the three passes in a fixed order because later passes read providers assigned by
     * earlier ones; for example, initialize2 reads provideMapManagerProvider and
     * itemDataLoaderProvider. Swapping the calls would hand null providers to the factories.
     */
    private ClientBuilderImpl(ClientModule clientModuleParam) {

      initialize(clientModuleParam);
      initialize2(clientModuleParam);
      initialize3(clientModuleParam);
    }

    /**
     * First pass: core login, networking, map and chat wiring, plus the shared Gson and the base
     * data loaders that later passes depend on; inside it, each line comes after the providers it
     * passes along.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ClientModule clientModuleParam) {
      // Wrapping in DoubleCheck.provider makes the factory run only on the first get(), under a
      // lock so that concurrent first calls still yield one instance; later get() calls return the
      // cached object.
      this.loginScreenProvider = DoubleCheck.provider(LoginScreen_Factory.create());
      this.clientCreatorProvider = DoubleCheck.provider(ClientCreator_Factory.create());
      // Module-provided binding: ClientModule builds the NetworkHandler from the login screen and
      // client creator providers, which is why those two are assigned just above.
      this.provideNetworkHandlerProvider =
          DoubleCheck.provider(
              ClientModule_ProvideNetworkHandlerFactory.create(
                  clientModuleParam, loginScreenProvider, clientCreatorProvider));
      // NetworkService is built from the NetworkHandler provider, so a first
      // provideNetworkService() call can trigger creation of the handler, the login screen and the
      // client creator in turn.
      this.provideNetworkServiceProvider =
          DoubleCheck.provider(
              ClientModule_ProvideNetworkServiceFactory.create(
                  clientModuleParam, provideNetworkHandlerProvider));
      // Standalone binding used in two places: by the map manager below and by the dynamax
      // invasion handler in initialize2, which share one instance.
      this.mapMetadataProvider = DoubleCheck.provider(MapMetadataProvider_Factory.create());
      this.staticClientNpcServiceProvider =
          DoubleCheck.provider(StaticClientNpcService_Factory.create());
      this.messageFactoryProvider = DoubleCheck.provider(MessageFactory_Factory.create());
      this.soundManagerProvider = DoubleCheck.provider(SoundManager_Factory.create());
      this.speechManagerProvider = DoubleCheck.provider(SpeechManager_Factory.create());
      // MapManager takes the most dependencies in this pass, and all six providers passed here
      // must already be assigned. The player manager, chat, achievements, trainer card, storage
      // box, starter selection, fishing, dynamax, ranked, casino and mining bindings all receive
      // this same provider, so they see one MapManager per component.
      this.provideMapManagerProvider =
          DoubleCheck.provider(
              ClientModule_ProvideMapManagerFactory.create(
                  clientModuleParam,
                  mapMetadataProvider,
                  staticClientNpcServiceProvider,
                  provideNetworkServiceProvider,
                  messageFactoryProvider,
                  soundManagerProvider,
                  speechManagerProvider));
      // Depends only on the map manager provider, so creating it for the first time can pull in
      // the whole MapManager chain down to the network handler.
      this.ourPlayerManagerProvider =
          DoubleCheck.provider(OurPlayerManager_Factory.create(provideMapManagerProvider));
      this.chatConfigServiceProvider = DoubleCheck.provider(ChatConfigService_Factory.create());
      // Traced first provideChatService() call: this provider asks the module for a ChatService
      // built with the chat config and map manager providers. The map manager needs the network
      // service, which needs the network handler, which needs the login screen and client creator.
      // Objects already cached by an earlier call are reused rather than rebuilt.
      this.provideChatServiceProvider =
          DoubleCheck.provider(
              ClientModule_ProvideChatServiceFactory.create(
                  clientModuleParam, chatConfigServiceProvider, provideMapManagerProvider));
      // Built by the module with no other dependencies, so it can be fetched without touching the
      // network or map part of the graph.
      this.provideChatSettingsChangeListenerProvider =
          DoubleCheck.provider(
              ClientModule_ProvideChatSettingsChangeListenerFactory.create(clientModuleParam));
      this.modToolsProvider = DoubleCheck.provider(ModTools_Factory.create());
      this.languageChangeListenerRegistrarProvider =
          DoubleCheck.provider(LanguageChangeListenerRegistrar_Factory.create());
      this.provideClientNotificationServiceProvider =
          DoubleCheck.provider(
              ClientModule_ProvideClientNotificationServiceFactory.create(clientModuleParam));
      // Main Gson binding from the module. Key bindings, PBO Pokemon data, Showdown moves, custom
      // categories, abilities and provideGson() all share this one cached instance, so changing
      // how the module configures it affects every one of them.
      this.provideGsonProvider =
          DoubleCheck.provider(ClientModule_ProvideGsonFactory.create(clientModuleParam));
      this.keyBindingServiceProvider =
          DoubleCheck.provider(KeyBindingService_Factory.create(provideGsonProvider));
      this.provideLoadingScreenAssetLoaderProvider =
          DoubleCheck.provider(
              ClientModule_ProvideLoadingScreenAssetLoaderFactory.create(clientModuleParam));
      // Assigned in this first pass because the mount, game pass reward and pickaxe skin loaders
      // in later passes take this provider and share its instance.
      this.itemDataLoaderProvider = DoubleCheck.provider(ItemDataLoader_Factory.create());
      this.playerStatDescriptionDataLoaderProvider =
          DoubleCheck.provider(PlayerStatDescriptionDataLoader_Factory.create());
      this.pBOPokemonDataLoaderProvider =
          DoubleCheck.provider(PBOPokemonDataLoader_Factory.create(provideGsonProvider));
      this.showdownMoveDataProvider =
          DoubleCheck.provider(ShowdownMoveDataProvider_Factory.create(provideGsonProvider));
      this.mapsMetadataLoaderProvider = DoubleCheck.provider(MapsMetadataLoader_Factory.create());
    }

    /**
     * Second pass: services and loaders that depend on providers from the first pass, such as the
     * map manager, notification service, player manager, item loader and Gson.
     */
    @SuppressWarnings("unchecked")
    private void initialize2(final ClientModule clientModuleParam) {
      // Depends on itemDataLoaderProvider from initialize, so this pass must run after that one.
      this.mountDataLoaderProvider =
          DoubleCheck.provider(MountDataLoader_Factory.create(itemDataLoaderProvider));
      this.chatMessageRateLimiterProvider =
          DoubleCheck.provider(ChatMessageRateLimiter_Factory.create());
      // The battle log recorder and the rate limiter above take no dependencies; they are cached
      // like the rest and created on first request.
      this.fileBattleLogRecorderProvider =
          DoubleCheck.provider(FileBattleLogRecorder_Factory.create());
      // The achievement, trainer card, storage box and dynamax bindings all take the same
      // ClientNotificationService provider as well as the map manager, so they all receive one
      // cached notification service per component.
      this.achievementServiceProvider =
          DoubleCheck.provider(
              AchievementService_Factory.create(
                  provideMapManagerProvider, provideClientNotificationServiceProvider));
      this.accessibilityShaderManagerProvider =
          DoubleCheck.provider(AccessibilityShaderManager_Factory.create());
      this.trainerCardServiceProvider =
          DoubleCheck.provider(
              TrainerCardService_Factory.create(
                  provideMapManagerProvider,
                  provideClientNotificationServiceProvider,
                  ourPlayerManagerProvider));
      this.pokemonStorageBoxServiceProvider =
          DoubleCheck.provider(
              PokemonStorageBoxService_Factory.create(
                  provideMapManagerProvider,
                  ourPlayerManagerProvider,
                  provideClientNotificationServiceProvider));
      this.selectStarterServiceProvider =
          DoubleCheck.provider(SelectStarterService_Factory.create(provideMapManagerProvider));
      this.quickAccessServiceProvider = DoubleCheck.provider(QuickAccessService_Factory.create());
      this.customCategoryServiceProvider =
          DoubleCheck.provider(CustomCategoryService_Factory.create(provideGsonProvider));
      // Depends on four providers from the first pass: key bindings, network service, message
      // factory and map manager; all must already be assigned.
      this.fishingServiceProvider =
          DoubleCheck.provider(
              FishingService_Factory.create(
                  keyBindingServiceProvider, provideNetworkServiceProvider, messageFactoryProvider, provideMapManagerProvider));
      // Second Gson binding from the module, cached separately from provideGsonProvider; among the
      // bindings in this class, only the crew skill tree loader receives it.
      this.provideUnderscoreGsonProvider =
          DoubleCheck.provider(ClientModule_ProvideUnderscoreGsonFactory.create(clientModuleParam));
      this.crewSkillTreeDataLoaderProvider =
          DoubleCheck.provider(
              CrewSkillTreeDataLoader_Factory.create(provideUnderscoreGsonProvider));
      this.crewExperienceDataLoaderProvider =
          DoubleCheck.provider(CrewExperienceDataLoader_Factory.create());
      // Shares itemDataLoaderProvider with the mount loader above and the pickaxe skin loader in
      // initialize3.
      this.gamePassRewardDataLoaderProvider =
          DoubleCheck.provider(GamePassRewardDataLoader_Factory.create(itemDataLoaderProvider));
      this.gamePassExperienceDataLoaderProvider =
          DoubleCheck.provider(GamePassExperienceDataLoader_Factory.create());
      this.crewLogoDataLoaderProvider = DoubleCheck.provider(CrewLogoDataLoader_Factory.create());
      this.currentSeasonGamePassesDataLoaderProvider =
          DoubleCheck.provider(CurrentSeasonGamePassesDataLoader_Factory.create());
      // Takes both map-related providers, the map manager and the separate MapMetadataProvider,
      // plus the notification service and the player manager.
      this.dynamaxInvasionMessageHandlerProvider =
          DoubleCheck.provider(DynamaxInvasionMessageHandler_Factory.create(provideMapManagerProvider, provideClientNotificationServiceProvider, ourPlayerManagerProvider, mapMetadataProvider));
      this.rankedBattleServiceProvider =
          DoubleCheck.provider(RankedBattleService_Factory.create(provideMapManagerProvider));
      this.casinoServiceProvider = DoubleCheck.provider(CasinoService_Factory.create(provideMapManagerProvider));
      // These four bindings take no dependencies, so their place among the passes does not affect
      // the wiring.
      this.gameAnalyticsServiceProvider = DoubleCheck.provider(GameAnalyticsService_Factory.create());
      this.assetsURLResolverServiceProvider = DoubleCheck.provider(AssetsURLResolverService_Factory.create());
      this.storageOrRemoteFileDownloaderProvider = DoubleCheck.provider(StorageOrRemoteFileDownloader_Factory.create());
      this.leaderboardAndScoreUIServiceProvider = DoubleCheck.provider(LeaderboardAndScoreUIService_Factory.create());
    }

    /**
     * Third pass: the last bindings. Only the mining service, pickaxe skin loader and ability
     * loader depend on earlier providers (map manager, item loader and main Gson).
     */
    @SuppressWarnings("unchecked")
    private void initialize3(ClientModule clientModuleParam) {
      this.miningUIServiceProvider = DoubleCheck.provider(MiningUIService_Factory.create(provideMapManagerProvider));
      // The item loader provider it reads was assigned in initialize, which has already run by
      // this point.
      this.pickaxeSkinDataLoaderProvider =
          DoubleCheck.provider(PickaxeSkinDataLoader_Factory.create(itemDataLoaderProvider));
      this.abilityDataLoaderProvider = DoubleCheck.provider(AbilityDataLoader_Factory.create(provideGsonProvider));
      this.flavorTextDataLoaderProvider = DoubleCheck.provider(FlavorTextDataLoader_Factory.create());
      this.mapObjectiveDataProvider = DoubleCheck.provider(MapObjectiveDataProvider_Factory.create());
      this.prefixDataProvider = DoubleCheck.provider(PrefixDataProvider_Factory.create());
      this.suffixDataProvider = DoubleCheck.provider(SuffixDataProvider_Factory.create());
      this.mobileControlChangeListenerRegistrarProvider = DoubleCheck.provider(MobileControlChangeListenerRegistrar_Factory.create());
      this.fishingMilestonesDataLoaderProvider = DoubleCheck.provider(FishingMilestonesDataLoader_Factory.create());
    }

    /**
     * Each accessor forwards to one cached provider, so repeated calls on the same component
     * return the same object; the method names come from the ClientBuilder interface and must stay
     * in step with it.
     */
    @Override
    public NetworkService provideNetworkService() {
      return provideNetworkServiceProvider.get();
    }

    /**
     * Draws from loginScreenProvider, the same provider the NetworkHandler was wired with, so both
     * see one LoginScreen.
     */
    @Override
    public LoginScreen provideLoginScreen() {
      return loginScreenProvider.get();
    }

    @Override
    public OurPlayerManager provideOurPlayerManager() {
      return ourPlayerManagerProvider.get();
    }

    /**
     * Returns the MapManager shared with every dependent service wired above; if nothing has
     * created it yet, the first call may also build the network chain.
     */
    @Override
    public MapManager provideMapManager() {
      return provideMapManagerProvider.get();
    }

    @Override
    public SoundManager provideSoundManager() {
      return soundManagerProvider.get();
    }

    @Override
    public ClientCreator provideClientCreator() {
      // Draws from the same clientCreatorProvider that the NetworkHandler was wired with.
      return clientCreatorProvider.get();
    }

    @Override
    public ChatService provideChatService() {
      return provideChatServiceProvider.get();
    }

    @Override
    public ChatSettingsChangeListener provideChatSettingsChangeListener() {
      return provideChatSettingsChangeListenerProvider.get();
    }

    @Override
    public ModTools provideModTools() {
      return modToolsProvider.get();
    }

    @Override
    public LanguageChangeListenerRegistrar provideLanguageChangeRegistrar() {
      return languageChangeListenerRegistrarProvider.get();
    }

    @Override
    public MessageFactory provideMessageFactory() {
      return messageFactoryProvider.get();
    }

    @Override
    public ClientNotificationService provideClientNotificationService() {
      return provideClientNotificationServiceProvider.get();
    }

    @Override
    public SpeechManager provideSpeechManager() {
      return speechManagerProvider.get();
    }

    /**
     * This accessor name lacks the provide prefix used elsewhere, but it must match the interface
     * method it overrides.
     */
    @Override
    public KeyBindingService keyBindingService() {
      return keyBindingServiceProvider.get();
    }

    @Override
    public LoadingScreenAssetsLoader provideLoadingScreenAssetLoader() {
      return provideLoadingScreenAssetLoaderProvider.get();
    }

    /**
     * Returns the ItemDataLoader binding, the same instance shared by the mount, game pass reward
     * and pickaxe skin loaders.
     */
    @Override
    public ItemDataLoader provideServerItemDataLoader() {
      return itemDataLoaderProvider.get();
    }

    @Override
    public PlayerStatDescriptionDataLoader providePlayerStatDescriptionDataLoader() {
      return playerStatDescriptionDataLoaderProvider.get();
    }

    @Override
    public PBOPokemonDataLoader providePBOPokemonDataLoader() {
      return pBOPokemonDataLoaderProvider.get();
    }

    @Override
    public ShowdownMoveDataProvider provideShowdownMoveDataProvider() {
      return showdownMoveDataProvider.get();
    }

    @Override
    public MapsMetadataLoader provideMapsMetadataLoader() {
      return mapsMetadataLoaderProvider.get();
    }

    @Override
    public MountDataLoader provideMountDataLoader() {
      return mountDataLoaderProvider.get();
    }

    @Override
    public ChatMessageRateLimiter provideChatMessageRateLimiter() {
      return chatMessageRateLimiterProvider.get();
    }

    @Override
    public FileBattleLogRecorder provideFileBattleLogRecorder() {
      return fileBattleLogRecorderProvider.get();
    }

    @Override
    public AchievementService provideAchievementService() {
      return achievementServiceProvider.get();
    }

    @Override
    public AccessibilityShaderManager provideAccessibilityShaderManager() {
      return accessibilityShaderManagerProvider.get();
    }

    @Override
    public TrainerCardService provideTrainerCardService() {
      return trainerCardServiceProvider.get();
    }

    @Override
    public PokemonStorageBoxService providePokemonStorageBoxService() {
      return pokemonStorageBoxServiceProvider.get();
    }

    @Override
    public SelectStarterService provideSelectStarterService() {
      return selectStarterServiceProvider.get();
    }

    /**
     * Returns the MapMetadataProvider that the map manager and the dynamax handler also draw from.
     */
    @Override
    public MapMetadataProvider provideMapMetadataProvider() {
      return mapMetadataProvider.get();
    }

    @Override
    public QuickAccessService provideQuickAccessService() {
      return quickAccessServiceProvider.get();
    }

    @Override
    public CustomCategoryService provideCustomCategoryService() {
      return customCategoryServiceProvider.get();
    }

    @Override
    public FishingService provideFishingService() {
      return fishingServiceProvider.get();
    }

    @Override
    public CrewSkillTreeDataLoader provideCrewSkillTreeDataLoader() {
      return crewSkillTreeDataLoaderProvider.get();
    }

    @Override
    public CrewExperienceDataLoader provideCrewExperienceDataLoader() {
      return crewExperienceDataLoaderProvider.get();
    }

    @Override
    public GamePassRewardDataLoader provideGamePassRewardDataLoader() {
      return gamePassRewardDataLoaderProvider.get();
    }

    @Override
    public GamePassExperienceDataLoader provideGamePassExperienceDataLoader() {
      return gamePassExperienceDataLoaderProvider.get();
    }

    @Override
    public CrewLogoDataLoader provideCrewLogoDataLoader() {
      return crewLogoDataLoaderProvider.get();
    }

    @Override
    public CurrentSeasonGamePassesDataLoader provideCurrentSeasonGamePassesDataLoader() {
      return currentSeasonGamePassesDataLoaderProvider.get();
    }

    @Override
    public DynamaxInvasionMessageHandler provideDynamaxInvasionMessageHandler() {
      return dynamaxInvasionMessageHandlerProvider.get();
    }

    /**
     * Returns the main Gson binding only; the second Gson held in provideUnderscoreGsonProvider
     * has no accessor in this class.
     */
    @Override
    public Gson provideGson() {
      return provideGsonProvider.get();
    }

    @Override
    public RankedBattleService provideRankedBattleService() {
      return rankedBattleServiceProvider.get();
    }

    @Override
    public CasinoService provideCasinoService() {
      return casinoServiceProvider.get();
    }

    @Override
    public GameAnalyticsService provideGameAnalyticsService() {
      return gameAnalyticsServiceProvider.get();
    }

    /**
     * The one-line accessors below behave exactly like the longer ones: a single get() on a cached
     * provider.
     */
    @Override
    public AssetsURLResolverService providerAssetsUrlResolverService() { return assetsURLResolverServiceProvider.get(); }

    @Override
    public StorageOrRemoteFileDownloader provideStorageOrRemoteFileDownloader() { return storageOrRemoteFileDownloaderProvider.get(); }

    @Override
    public LeaderboardAndScoreUIService provideLeaderboardAndScoreUiService() { return leaderboardAndScoreUIServiceProvider.get(); }

    /**
     * The mining UI service is wired with the component's shared map manager.
     */
    @Override
    public MiningUIService provideMiningUIService() { return miningUIServiceProvider.get(); }

    /**
     * Shares the item loader instance with the mount and game pass reward loaders.
     */
    @Override
    public PickaxeSkinDataLoader providePickaxeSkinDataLoader() {
      return pickaxeSkinDataLoaderProvider.get();
    }

    /**
     * Built with the main Gson binding, not the second one.
     */
    @Override
    public AbilityDataLoader provideAbilityDataLoader() {
      return abilityDataLoaderProvider.get();
    }

    @Override
    public FlavorTextDataLoader provideFlavorTextDataLoader() {
      return flavorTextDataLoaderProvider.get();
    }

    @Override
    public MapObjectiveDataProvider provideMapObjectiveDataProvider() {
      return mapObjectiveDataProvider.get();
    }

    @Override
    public PrefixDataProvider providePrefixDataProvider() {
      return prefixDataProvider.get();
    }

    @Override
    public SuffixDataProvider provideSuffixDataProvider() {
      return suffixDataProvider.get();
    }

    /**
     * Returns the same ChatConfigService that the chat service was wired with.
     */
    @Override
    public ChatConfigService provideChatConfigService() { return chatConfigServiceProvider.get(); }

    @Override
    public MobileControlChangeListenerRegistrar provideMobileControlChangeListenerRegistrar() {
      return mobileControlChangeListenerRegistrarProvider.get();
    }

    /**
     * To add a binding, add a field, assign it in one of the initialize passes after its
     * dependencies, and expose it here only if the ClientBuilder interface declares an accessor
     * for it.
     */
    @Override
    public FishingMilestonesDataLoader provideFishingMilestonesDataLoader() {
      return fishingMilestonesDataLoaderProvider.get();
    }
  }
}
