/*
 * Declares the Dagger component for the client, whose implementation Dagger generates at compile
 * time from the bindings in ClientModule and from injectable constructors. Each method here is a
 * provision method that hands back a fully built instance from that object graph. Callers obtain a
 * component instance and pull services, data loaders, managers and screens from it by calling
 * these methods. Because the component is marked @Singleton, any binding scoped @Singleton is
 * created once per component instance and shared by every caller of that instance.
 */
package com.jalvera.game.client.injector;

import com.google.gson.Gson;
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
import com.jalvera.game.client.assets.loader.LoadingScreenAssetsLoader;
import com.jalvera.game.client.battle.FileBattleLogRecorder;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.map.MapMetadataProvider;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.sound.SoundManager;
import com.jalvera.game.client.ui.ClientNotificationService;
import com.jalvera.game.client.ui.accessibility.AccessibilityShaderManager;
import com.jalvera.game.client.ui.dialogs.LanguageChangeListenerRegistrar;
import com.jalvera.game.client.ui.dialogs.MobileControlChangeListenerRegistrar;
import com.jalvera.game.client.ui.dialogs.account.SelectStarterService;
import com.jalvera.game.client.ui.dialogs.achievements.AchievementService;
import com.jalvera.game.client.ui.dialogs.bag.CustomCategoryService;
import com.jalvera.game.client.ui.dialogs.bag.QuickAccessService;
import com.jalvera.game.client.ui.dialogs.box.PokemonStorageBoxService;
import com.jalvera.game.client.ui.dialogs.casino.CasinoService;
import com.jalvera.game.client.ui.dialogs.chat.ChatConfigService;
import com.jalvera.game.client.ui.dialogs.chat.ChatMessageRateLimiter;
import com.jalvera.game.client.ui.dialogs.chat.ChatService;
import com.jalvera.game.client.ui.dialogs.chat.ChatSettingsChangeListener;
import com.jalvera.game.client.ui.dialogs.dynamax.DynamaxInvasionMessageHandler;
import com.jalvera.game.client.ui.dialogs.fishing.FishingService;
import com.jalvera.game.client.ui.dialogs.mining.MiningUIService;
import com.jalvera.game.client.ui.dialogs.ranked.RankedBattleService;
import com.jalvera.game.client.ui.dialogs.score.LeaderboardAndScoreUIService;
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService;
import com.jalvera.game.client.ui.dialogs.speech.SpeechManager;
import com.jalvera.game.client.ui.dialogs.trainer.TrainerCardService;
import com.jalvera.game.client.ui.screens.LoginScreen;
import com.jalvera.game.client.util.AssetsURLResolverService;
import com.jalvera.game.client.util.GameAnalyticsService;
import com.jalvera.game.client.util.ModTools;
import com.jalvera.game.client.util.StorageOrRemoteFileDownloader;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = ClientModule.class)
public interface ClientBuilder
{
    public Gson provideGson ();
    public ItemDataLoader provideServerItemDataLoader ();
    public FlavorTextDataLoader provideFlavorTextDataLoader ();
    /**
     * Whether this and the other services return a shared or a fresh instance on each call depends
     * on the scope of their binding, not on anything declared in this interface.
     */
    public NetworkService provideNetworkService ();
    public CrewSkillTreeDataLoader provideCrewSkillTreeDataLoader ();
    public FishingMilestonesDataLoader provideFishingMilestonesDataLoader ();
    public FishingService provideFishingService();
    public CasinoService provideCasinoService();
    public TrainerCardService provideTrainerCardService ();
    public CrewExperienceDataLoader provideCrewExperienceDataLoader ();
    public ClientNotificationService provideClientNotificationService ();
    public ShowdownMoveDataProvider provideShowdownMoveDataProvider ();
    public PlayerStatDescriptionDataLoader providePlayerStatDescriptionDataLoader ();
    public PBOPokemonDataLoader providePBOPokemonDataLoader ();
    public PokemonStorageBoxService providePokemonStorageBoxService();
    public QuickAccessService provideQuickAccessService();

    public RankedBattleService provideRankedBattleService();

    public CustomCategoryService provideCustomCategoryService();

    public AchievementService provideAchievementService ();
    public AbilityDataLoader provideAbilityDataLoader ();
    public MapMetadataProvider provideMapMetadataProvider();
    public ChatService provideChatService ();
    public DynamaxInvasionMessageHandler provideDynamaxInvasionMessageHandler ();
    public LoadingScreenAssetsLoader provideLoadingScreenAssetLoader ();

    public ChatConfigService provideChatConfigService();

    /**
     * Screens come out of the same graph as the services, so Dagger can supply a screen with any
     * of the bindings above when it builds it.
     */
    public LoginScreen provideLoginScreen ();

    public ClientCreator provideClientCreator ();

    public LeaderboardAndScoreUIService provideLeaderboardAndScoreUiService();

    public SoundManager provideSoundManager ();

    public OurPlayerManager provideOurPlayerManager ();

    public MobileControlChangeListenerRegistrar provideMobileControlChangeListenerRegistrar ();

    public ChatSettingsChangeListener provideChatSettingsChangeListener ();

    /**
     * The three expedition data providers are separate types, so each needs its own binding;
     * Dagger will not use one in place of another.
     */
    public PrefixDataProvider providePrefixDataProvider();
    public SuffixDataProvider provideSuffixDataProvider();
    public MapObjectiveDataProvider provideMapObjectiveDataProvider();

    public MountDataLoader provideMountDataLoader();
    public MapsMetadataLoader provideMapsMetadataLoader();

    public PickaxeSkinDataLoader providePickaxeSkinDataLoader();
    public CrewLogoDataLoader provideCrewLogoDataLoader();
    public MiningUIService provideMiningUIService();

    public MessageFactory provideMessageFactory();

    /**
     * Unlike its neighbours this method has no provide prefix. Since Dagger binds by return type,
     * renaming it changes only the callers that use it, not how the service is built.
     */
    public KeyBindingService keyBindingService();
    public ChatMessageRateLimiter provideChatMessageRateLimiter();

    public CurrentSeasonGamePassesDataLoader provideCurrentSeasonGamePassesDataLoader();
    public GamePassExperienceDataLoader provideGamePassExperienceDataLoader();
    public GamePassRewardDataLoader provideGamePassRewardDataLoader();

    public LanguageChangeListenerRegistrar provideLanguageChangeRegistrar ();

    public MapManager provideMapManager();

    public SpeechManager provideSpeechManager();

    public AccessibilityShaderManager provideAccessibilityShaderManager();

    public SelectStarterService provideSelectStarterService();

    /**
     * Callers reference the name providerAssetsUrlResolverService as it stands, so renaming it
     * means updating those call sites; the binding itself is unaffected.
     */
    public AssetsURLResolverService providerAssetsUrlResolverService();

    public GameAnalyticsService provideGameAnalyticsService();

    public StorageOrRemoteFileDownloader provideStorageOrRemoteFileDownloader();
    public FileBattleLogRecorder provideFileBattleLogRecorder();
    /**
     * Removing a provision method only removes the ability to fetch that type from outside. The
     * type can still be injected into other objects in the graph as long as its binding remains.
     */
    public ModTools provideModTools();
}
