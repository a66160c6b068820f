/*
 * Builds the client's object graph with Dagger and also exposes it to code that cannot receive
 * injection. The @Provides methods tell the component how to build the network service and
 * handler, the map manager, the chat pieces, two Gson setups and a few plain services. The static
 * INSTANCE component is then read through many static getters and through getInstance(Class),
 * which maps a requested type to one component method. HackInjector holds state set from outside
 * the graph, chiefly the ChatDialog, so registerChatDialog has to run before the chat settings
 * listener or ChatService is first requested. Building MapManager pulls in NetworkService, which
 * in turn pulls in NetworkHandler, LoginScreen and ClientCreator.
 */
package com.jalvera.game.client.injector;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.protobuf.MessageLite;
import com.jalvera.common.crew.CrewExperienceDataLoader;
import com.jalvera.common.crew.CrewSkillTreeDataLoader;
import com.jalvera.common.data.AbilityDataLoader;
import com.jalvera.common.data.CrewLogoDataLoader;
import com.jalvera.common.data.FlavorTextDataLoader;
import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.data.MapsMetadataLoader;
import com.jalvera.common.data.MountDataLoader;
import com.jalvera.common.data.PBOPokemonDataLoader;
import com.jalvera.common.data.PickaxeSkinDataLoader;
import com.jalvera.common.data.ShowdownMoveDataProvider;
import com.jalvera.common.expeditions.MapObjectiveDataProvider;
import com.jalvera.common.expeditions.PrefixDataProvider;
import com.jalvera.common.expeditions.SuffixDataProvider;
import com.jalvera.common.fishing.FishingMilestonesDataLoader;
import com.jalvera.common.pass.CurrentSeasonGamePassesDataLoader;
import com.jalvera.common.pass.GamePassExperienceDataLoader;
import com.jalvera.common.pass.GamePassRewardDataLoader;
import com.jalvera.common.statistics.PlayerStatDescriptionDataLoader;
import com.jalvera.game.client.ClientCreator;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.assets.loader.LoadingScreenAssetsLoader;
import com.jalvera.game.client.assets.loader.MainGameAssetLoader;
import com.jalvera.game.client.battle.BattleLogRecorder;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.map.DefaultMapManager;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.map.MapMetadataProvider;
import com.jalvera.game.client.network.DefaultNetworkService;
import com.jalvera.game.client.network.NetworkHandler;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.sound.SoundManager;
import com.jalvera.game.client.ui.ClientNotificationService;
import com.jalvera.game.client.ui.accessibility.AccessibilityShaderManager;
import com.jalvera.game.client.ui.dialogs.DrawEnemyNameSettingChangeListener;
import com.jalvera.game.client.ui.dialogs.DrawNpcNameSettingChangeListener;
import com.jalvera.game.client.ui.dialogs.DrawOurNameSettingChangeListener;
import com.jalvera.game.client.ui.dialogs.LanguageChangeListenerRegistrar;
import com.jalvera.game.client.ui.dialogs.MobileControlChangeListenerRegistrar;
import com.jalvera.game.client.ui.dialogs.ZoomChangeListener;
import com.jalvera.game.client.ui.dialogs.account.SelectStarterService;
import com.jalvera.game.client.ui.dialogs.achievements.AchievementService;
import com.jalvera.game.client.ui.dialogs.bag.CustomCategoryService;
import com.jalvera.game.client.ui.dialogs.bag.QuickAccessService;
import com.jalvera.game.client.ui.dialogs.box.PokemonStorageBoxService;
import com.jalvera.game.client.ui.dialogs.casino.CasinoService;
import com.jalvera.game.client.ui.dialogs.chat.ChatConfigService;
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog;
import com.jalvera.game.client.ui.dialogs.chat.ChatMessageRateLimiter;
import com.jalvera.game.client.ui.dialogs.chat.ChatService;
import com.jalvera.game.client.ui.dialogs.chat.ChatSettingsChangeListener;
import com.jalvera.game.client.ui.dialogs.dynamax.DynamaxInvasionMessageHandler;
import com.jalvera.game.client.ui.dialogs.editor.StaticClientNpcService;
import com.jalvera.game.client.ui.dialogs.fishing.FishingService;
import com.jalvera.game.client.ui.dialogs.mining.MiningUIService;
import com.jalvera.game.client.ui.dialogs.ranked.RankedBattleService;
import com.jalvera.game.client.ui.dialogs.score.LeaderboardAndScoreUIService;
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService;
import com.jalvera.game.client.ui.dialogs.speech.SpeechManager;
import com.jalvera.game.client.ui.dialogs.trainer.TrainerCardService;
import com.jalvera.game.client.ui.screens.LoginScreen;
import com.jalvera.game.client.util.AssetsURLResolverService;
import com.jalvera.game.client.util.DeviceDataProvider;
import com.jalvera.game.client.util.GameAnalyticsService;
import com.jalvera.game.client.util.ModTools;
import com.jalvera.game.client.util.StorageOrRemoteFileDownloader;

import dagger.Provides;

import de.golfgl.gdxgameanalytics.GameAnalytics;

import java.util.concurrent.ConcurrentLinkedDeque;

import javax.inject.Named;
import javax.inject.Singleton;

@dagger.Module
/**
 * Handles creation and DI of the relevant code for clients
 *
 * Currently does not support injection for everything out of the box, so we had to
 * build some workarounds
 */
public class ClientModule {

    private static final ClientBuilder INSTANCE = DaggerClientBuilder.create();
    /**
     * Shared HackInjector handed out by getInjector; its main asset loader is static, so this
     * instance and any other return the same loader.
     */
    private static final HackInjector INJECTOR = new HackInjector();

    /**
     * DefaultNetworkService wraps the singleton NetworkHandler, so the first request for the
     * network service also builds the handler and, through it, LoginScreen and ClientCreator.
     */
    @Provides
    @Singleton
    public NetworkService provideNetworkService(NetworkHandler networkHandler) {
        return new DefaultNetworkService(networkHandler);
    }

    @Provides
    @Singleton
    public NetworkHandler provideNetworkHandler(LoginScreen loginScreen, ClientCreator clientCreator) {
        return new NetworkHandler(loginScreen, clientCreator);
    }

    /**
     * Returns the ChatDialog registered in HackInjector instead of building a listener; the
     * factory's null check throws if no dialog is registered yet, and once a dialog is returned
     * the singleton scope keeps it even if another is registered later.
     */
    @Provides
    @Singleton
    public ChatSettingsChangeListener provideChatSettingsChangeListener() {
        return HackInjector.CHAT_DIALOG;
    }

    /**
     * The dialog is read from HackInjector at the first request and may be null if
     * registerChatDialog has not run; the config service and map manager come from the graph.
     */
    @Provides
    @Singleton
    public ChatService provideChatService(ChatConfigService chatConfigService, MapManager mapManager) {
        return new ChatService(HackInjector.CHAT_DIALOG, chatConfigService, mapManager);
    }

    /**
     * Every collaborator comes from the graph, so the first request for MapManager also creates
     * the network service and handler chain; getInstance returns this same object for several
     * settings listener types.
     */
    @Provides
    @Singleton
    public MapManager provideMapManager(MapMetadataProvider mapMetadataProvider,
                                        StaticClientNpcService staticClientNpcService,
                                        NetworkService networkService,
                                        MessageFactory messageFactory,
                                        SoundManager soundManager,
                                        SpeechManager speechManager) {
        return new DefaultMapManager(mapMetadataProvider, staticClientNpcService, networkService, messageFactory, soundManager, speechManager);
    }

    @Provides
    @Singleton
    @Named("underScoreGson")
    public Gson provideUnderscoreGson() {
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    }

    /**
     * The GameAnalytics factory calls this method by this exact name, so a rename has to be
     * matched there.
     */
    @Provides
    @Singleton
    public GameAnalytics provideGameAnalystics() {
        return new GameAnalytics();
    }

    /**
     * Unqualified Gson with field names unchanged; getGson returns this one, not the underscore
     * variant.
     */
    @Provides
    @Singleton
    public Gson provideGson() {
        return new Gson();
    }

    @Provides
    @Singleton
    public LoadingScreenAssetsLoader provideLoadingScreenAssetLoader() {
        return new LoadingScreenAssetsLoader();
    }


    @Provides
    @Singleton
    public ClientNotificationService provideClientNotificationService() {
        return new ClientNotificationService();
    }

    /**
     * Gives direct access to the component for objects that have no static getter below.
     */
    public static ClientBuilder getInstance() {
        return INSTANCE;
    }

    public static HackInjector getInjector() {
        return INJECTOR;
    }

    /**
     * Same singleton that getInstance(NetworkService.class) returns.
     */
    public static NetworkService getNetworkService() {
        return INSTANCE.provideNetworkService();
    }

    public static MessageFactory getMessageFactory() {
        return INSTANCE.provideMessageFactory();
    }

    public static OurPlayerManager getPlayerManager() {
        return INSTANCE.provideOurPlayerManager();
    }

    /**
     * Unlike getInstance(ChatDialog.class), which hands back the field even when it is null, this
     * fails fast with IllegalStateException until registerChatDialog has run.
     */
    public static ChatDialog getChatDialog() {
        if(HackInjector.CHAT_DIALOG == null) {
            throw new IllegalStateException("HackInjector.CHAT_DIALOG is null");
        }
        return HackInjector.CHAT_DIALOG;
    }

    /**
     * Static holders for objects placed outside the Dagger graph: the chat dialog, one main game
     * asset loader and a shared queue of protobuf messages; all fields are static, so every
     * HackInjector instance sees the same values.
     */
    public static class HackInjector {

        /**
         * Null until registerChatDialog runs; a later call replaces it for later lookups, but not
         * inside the ChatService or listener singletons already built from the earlier dialog.
         */
        public static ChatDialog CHAT_DIALOG;
        /**
         * Created when HackInjector is first loaded and shared by every caller of
         * getMainAssetLoader.
         */
        private static final AssetLoader MAIN_GAME_ASSET_LOADER = new MainGameAssetLoader();

        /**
         * Concurrent, non-blocking deque, so threads can add and poll messages without a lock; it
         * is unbounded, and size() walks the whole deque.
         */
        public static final ConcurrentLinkedDeque<MessageLite> NETWORK_MESSAGES = new ConcurrentLinkedDeque<>();


        /**
         * Instance method over a static field, so the result does not depend on which HackInjector
         * it is called on.
         */
        public AssetLoader getMainAssetLoader() {
            return MAIN_GAME_ASSET_LOADER;
        }

        /**
         * Same lookup as ClientModule.getInstance, including its IllegalStateException for types
         * it does not list.
         */
        public static <T> T getInstance(Class<T> clazz) {
            return ClientModule.getInstance(clazz);
        }

        /**
         * Has to run before anything first requests ChatSettingsChangeListener or ChatService,
         * since those singletons take the dialog at creation.
         */
        public static void registerChatDialog(ChatDialog chatDialog) {
            CHAT_DIALOG = chatDialog;
        }
    }

    /**
     * Looks up an instance from the Dagger component by its type.
     * @param clazz type to look up
     * @return Returns an instance corresponding to the class. Note that we cannot inject anything automatically
     */
    public static <T> T getInstance(Class<T> clazz) {
        // Checks run in order with == on Class objects, so only the exact listed types match; a
        // subclass or an unlisted interface falls through to the exception at the end.
        if(clazz == NetworkService.class) {
            // The (T) casts are unchecked because T is erased; a wrong mapping shows up only as a
            // ClassCastException where the caller uses the result.
            return (T) INSTANCE.provideNetworkService();
        }
        if(clazz == LoginScreen.class) {
            return (T) INSTANCE.provideLoginScreen();
        }
        if(clazz == OurPlayerManager.class) {
            return (T) INSTANCE.provideOurPlayerManager();
        }
        // Three types resolve to the same MapManager object, e.g. asking for
        // ZoomChangeListener.class returns the map manager; the name listeners further down do the
        // same.
        if(clazz == MapManager.class
                || clazz == DrawNpcNameSettingChangeListener.class
                || clazz == ZoomChangeListener.class
                ) {
            return (T) INSTANCE.provideMapManager();
        }
        if(clazz == SoundManager.class) {
            return (T) INSTANCE.provideSoundManager();
        }
        if(clazz == ClientCreator.class) {
            return (T) INSTANCE.provideClientCreator();
        }
        if(clazz == ChatService.class) {
            return (T) INSTANCE.provideChatService();
        }
        // Returns the field directly, so the result is null until registerChatDialog runs.
        if(clazz == ChatDialog.class) {
            return (T) HackInjector.CHAT_DIALOG;
        }
        if(clazz == ModTools.class) {
            return (T) INSTANCE.provideModTools();
        }
        if(clazz == LanguageChangeListenerRegistrar.class) {
            return (T) INSTANCE.provideLanguageChangeRegistrar();
        }
        if(clazz == MessageFactory.class) {
            return (T) INSTANCE.provideMessageFactory();
        }
        if(clazz == ClientNotificationService.class) {
            return (T) INSTANCE.provideClientNotificationService();
        }
        if(clazz == SpeechManager.class) {
            return (T) INSTANCE.provideSpeechManager();
        }
        // The component method for this type is named keyBindingService, without the provide
        // prefix the other branches use.
        if(clazz == KeyBindingService.class) {
            return (T) INSTANCE.keyBindingService();
        }
        if(clazz == LoadingScreenAssetsLoader.class) {
            return (T) INSTANCE.provideLoadingScreenAssetLoader();
        }
        // ItemDataLoader maps to the component's provideServerItemDataLoader, and
        // BattleLogRecorder further down maps to provideFileBattleLogRecorder.
        if(clazz == ItemDataLoader.class) {
            return (T) INSTANCE.provideServerItemDataLoader();
        }
        if(clazz == PBOPokemonDataLoader.class) {
            return (T) INSTANCE.providePBOPokemonDataLoader();
        }
        if(clazz == ShowdownMoveDataProvider.class) {
            return (T) INSTANCE.provideShowdownMoveDataProvider();
        }
        if(clazz == MapsMetadataLoader.class) {
            return (T) INSTANCE.provideMapsMetadataLoader();
        }
        if(clazz == MountDataLoader.class) {
            return (T) INSTANCE.provideMountDataLoader();
        }
        if(clazz == ChatMessageRateLimiter.class) {
            return (T) INSTANCE.provideChatMessageRateLimiter();
        }
        if(clazz == BattleLogRecorder.class) {
            return (T) INSTANCE.provideFileBattleLogRecorder();
        }
        if(clazz == AchievementService.class) {
            return (T) INSTANCE.provideAchievementService();
        }
        if(clazz == AccessibilityShaderManager.class) {
            return (T) INSTANCE.provideAccessibilityShaderManager();
        }
        if(clazz == TrainerCardService.class) {
            return (T) INSTANCE.provideTrainerCardService();
        }
        if(clazz == PokemonStorageBoxService.class) {
            return (T) INSTANCE.providePokemonStorageBoxService();
        }
        if(clazz == SelectStarterService.class) {
            return (T) INSTANCE.provideSelectStarterService();
        }
        if(clazz == MapMetadataProvider.class) {
            return (T) INSTANCE.provideMapMetadataProvider();
        }
        if(clazz == CrewLogoDataLoader.class) {
            return (T) INSTANCE.provideCrewLogoDataLoader();
        }
        if(clazz == PickaxeSkinDataLoader.class) {
            return (T) INSTANCE.providePickaxeSkinDataLoader();
        }
        // Second branch that returns the MapManager; it is reached only when none of the earlier
        // checks matched.
        if(clazz == DrawEnemyNameSettingChangeListener.class
                || clazz == DrawOurNameSettingChangeListener.class) {
            return (T) INSTANCE.provideMapManager();
        }
        if(clazz == CustomCategoryService.class) {
            return (T) INSTANCE.provideCustomCategoryService();
        }
        if(clazz == ChatConfigService.class) {
            return (T) INSTANCE.provideChatConfigService();
        }
        // Any type not listed, e.g. FishingService.class, ends here even though getFishingService
        // exists; a new type becomes reachable through this lookup only once a branch for it is
        // added above.
        throw new IllegalStateException("Class missing " + clazz);
    }

    public static SoundManager getSoundManager() {
        return INSTANCE.provideSoundManager();
    }

    public static ClientNotificationService getClientNotificationService() {
        return INSTANCE.provideClientNotificationService();
    }

    public static ChatSettingsChangeListener getChatSettingsChangeListener() {
        return INSTANCE.provideChatSettingsChangeListener();
    }

    public static MapManager getMapMapManager() {
        return INSTANCE.provideMapManager();
    }

    public static QuickAccessService getQuickAccessService() {
        return INSTANCE.provideQuickAccessService();
    }

    public static CustomCategoryService getCustomCategoryService() {
        return INSTANCE.provideCustomCategoryService();
    }

    public static FishingService getFishingService() {
        return INSTANCE.provideFishingService();
    }

    public static CrewSkillTreeDataLoader getSkillTreeDataLoader() {
        return INSTANCE.provideCrewSkillTreeDataLoader();
    }

    public static CrewExperienceDataLoader getCrewExperienceDataLoader() {
        return INSTANCE.provideCrewExperienceDataLoader();
    }

    public static GamePassRewardDataLoader getGamePassRewardDataLoader() {
        return INSTANCE.provideGamePassRewardDataLoader();
    }

    public static RankedBattleService getRankedBattleService() {
        return INSTANCE.provideRankedBattleService();
    }

    public static GamePassExperienceDataLoader getGamePassExperienceDataLoader() {
        return INSTANCE.provideGamePassExperienceDataLoader();
    }

    public static CurrentSeasonGamePassesDataLoader getCurrentSeasonGamePassesDataLoader() {
        return INSTANCE.provideCurrentSeasonGamePassesDataLoader();
    }

    public static PlayerStatDescriptionDataLoader getPlayerStatDescriptionDataLoader() {
        return INSTANCE.providePlayerStatDescriptionDataLoader();
    }

    public static DynamaxInvasionMessageHandler getDynamaxInvasionMessageHandler() {
        return INSTANCE.provideDynamaxInvasionMessageHandler();
    }

    /**
     * Not a direct component method: asks the ClientCreator from the component for its device data
     * provider, so that object has to be buildable first.
     */
    public static DeviceDataProvider getDeviceDataProvider() {
        return INSTANCE.provideClientCreator().getDeviceDataProvider();
    }

    public static KeyBindingService getKeyBindingService() {
        return INSTANCE.keyBindingService();
    }

    /**
     * Returns the unqualified Gson, which keeps field names as they are in the class.
     */
    public static Gson getGson() {
        return INSTANCE.provideGson();
    }

    public static CasinoService getCasinoService() {
        return INSTANCE.provideCasinoService();
    }

    /**
     * Calls the same component method as getStorageOrRemoteFileDownloader further down.
     */
    public static StorageOrRemoteFileDownloader getFileDownloader() {
        return INSTANCE.provideStorageOrRemoteFileDownloader();
    }

    public static GameAnalyticsService getGameAnalyticsService() {
        return INSTANCE.provideGameAnalyticsService();
    }

    /**
     * The component method is spelled providerAssetsUrlResolverService, unlike the provide prefix
     * elsewhere.
     */
    public static AssetsURLResolverService getAssetsURLResolverService() {
        return INSTANCE.providerAssetsUrlResolverService();
    }

    public static MiningUIService getMiningUIService() {
        return INSTANCE.provideMiningUIService();
    }

    public static StorageOrRemoteFileDownloader getStorageOrRemoteFileDownloader() {
        return INSTANCE.provideStorageOrRemoteFileDownloader();
    }

    public static LeaderboardAndScoreUIService getLeaderboardAndScoreUIService() {
        return INSTANCE.provideLeaderboardAndScoreUiService();
    }

    public static AbilityDataLoader getAbilityDataLoader() {
        return INSTANCE.provideAbilityDataLoader();
    }

    public static FlavorTextDataLoader getFlavorTextDataLoader() {
        return INSTANCE.provideFlavorTextDataLoader();
    }

    public static MapObjectiveDataProvider getMapObjectiveDataProvider() {
        return INSTANCE.provideMapObjectiveDataProvider();
    }

    public static PrefixDataProvider getPrefixDataProvider() {
        return INSTANCE.providePrefixDataProvider();
    }

    public static SuffixDataProvider getSuffixDataProvider() {
        return INSTANCE.provideSuffixDataProvider();
    }

    public static ChatConfigService getChatConfigService() {
        return INSTANCE.provideChatConfigService();
    }

    public static MobileControlChangeListenerRegistrar getMobileControlChangeListenerRegistrar() {
        return INSTANCE.provideMobileControlChangeListenerRegistrar();
    }

    public static FishingMilestonesDataLoader getFishingMilestonesDataLoader() {
        return INSTANCE.provideFishingMilestonesDataLoader();
    }
}
