/*
 * Drains the inbound server message queue once per frame and passes each message to the client
 * service, dialog or HUD panel that owns its type. handleNetworkQueue first advances the battle
 * manager and the post-battle and evolution handler, then sends each queued message to
 * handleV1Message or handleV2Message according to its protobuf class. Both dispatchers switch on
 * the message type, and any type without a case falls through to the battle manager's own queue.
 * The instance holds the stages, camera, player and managers that the cases share. It keeps the
 * donator shop and the teleport request dialog between messages, so later messages can update or
 * replace them.
 */
package com.jalvera.game.client.message;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.google.protobuf.MessageLite;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.network.message.NetworkProtocolV2;
import com.jalvera.game.client.battle.BattleManager;
import com.jalvera.game.client.battle.NPCBattleController;
import com.jalvera.game.client.battle.PvpBattleController;
import com.jalvera.game.client.entity.player.EnemyPlayer;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.entity.player.npc.NetworkNpcPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBODialog;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.TutorialManager;
import com.jalvera.game.client.ui.dialogs.UIControlPanel;
import com.jalvera.game.client.ui.dialogs.WarningDialog;
import com.jalvera.game.client.ui.dialogs.account.AccountDialogService;
import com.jalvera.game.client.ui.dialogs.account.SelectStarterService;
import com.jalvera.game.client.ui.dialogs.achievements.AchievementService;
import com.jalvera.game.client.ui.dialogs.bag.BagDialogService;
import com.jalvera.game.client.ui.dialogs.bag.UIBagItemUseResponseHandler;
import com.jalvera.game.client.ui.dialogs.bank.BankDialog;
import com.jalvera.game.client.ui.dialogs.blazepass.GamePassDialogService;
import com.jalvera.game.client.ui.dialogs.box.PokemonStorageBoxService;
import com.jalvera.game.client.ui.dialogs.casino.CasinoService;
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog;
import com.jalvera.game.client.ui.dialogs.chat.ChatService;
import com.jalvera.game.client.ui.dialogs.competition.CompetitionUIService;
import com.jalvera.game.client.ui.dialogs.crew.CrewDialogService;
import com.jalvera.game.client.ui.dialogs.dailyactivity.DailyActivityUIService;
import com.jalvera.game.client.ui.dialogs.dynamax.DynamaxInvasionMessageHandler;
import com.jalvera.game.client.ui.dialogs.evolution.PokemonAfterBattleAndEvolutionMessagesHandler;
import com.jalvera.game.client.ui.dialogs.expeditions.MapExpeditionDialogService;
import com.jalvera.game.client.ui.dialogs.fishing.FishingService;
import com.jalvera.game.client.ui.dialogs.hud.Toaster;
import com.jalvera.game.client.ui.dialogs.iv.IVResetUIService;
import com.jalvera.game.client.ui.dialogs.map.WorldMapService;
import com.jalvera.game.client.ui.dialogs.mining.MiningUIService;
import com.jalvera.game.client.ui.dialogs.moderation.ModeratorCommandsUIService;
import com.jalvera.game.client.ui.dialogs.party.PartyPokemonService;
import com.jalvera.game.client.ui.dialogs.playerparty.PlayerPartyDialogService;
import com.jalvera.game.client.ui.dialogs.pokedex.PokedexService;
import com.jalvera.game.client.ui.dialogs.ranked.RankedBattleService;
import com.jalvera.game.client.ui.dialogs.score.LeaderboardAndScoreUIService;
import com.jalvera.game.client.ui.dialogs.select.TutorMoveSelectDialog;
import com.jalvera.game.client.ui.dialogs.shop.DonatorShop;
import com.jalvera.game.client.ui.dialogs.shop.ShopHandler;
import com.jalvera.game.client.ui.dialogs.speech.BasicStringCollectionDialog;
import com.jalvera.game.client.ui.dialogs.speech.NOOPSpeechEventListener;
import com.jalvera.game.client.ui.dialogs.speech.NpcSpeechEventListener;
import com.jalvera.game.client.ui.dialogs.speech.QuestionAnswerDialog;
import com.jalvera.game.client.ui.dialogs.speech.Speech;
import com.jalvera.game.client.ui.dialogs.speech.SpeechManager;
import com.jalvera.game.client.ui.dialogs.swarms.SwarmSelectRequestDialog;
import com.jalvera.game.client.ui.dialogs.trade.TradeService;
import com.jalvera.game.client.ui.dialogs.tradehouse.TradeHouseService;
import com.jalvera.game.client.ui.dialogs.trainer.TrainerCardService;
import com.jalvera.game.client.ui.dialogs.travel.TeleportRequestDialog;
import com.jalvera.game.client.ui.hud.HUDManager;
import com.jalvera.game.client.ui.hud.PartyHudPanel;
import com.jalvera.game.client.ui.hud.dialogs.AltarDialog;
import com.jalvera.game.client.ui.hud.dialogs.EventsDialog;
import com.jalvera.game.client.ui.hud.dialogs.HelpDialog;
import com.jalvera.game.client.ui.hud.dialogs.SwarmDialog;
import com.jalvera.game.client.util.AdditionalNotificationsMessageHandler;
import com.jalvera.game.client.util.Consumer;
import com.jalvera.game.client.util.GameAnalyticsService;
import com.jalvera.game.client.util.ModTools;
import com.jalvera.game.client.util.Optional;
import com.jalvera.game.client.util.StorageOrRemoteFileDownloader;

import java.util.Queue;

import kotlin.Unit;

/**
 * Instances are built once with the client's UI and game objects, and the constructor wires the
 * sub-handlers to each other. Apart from construction, handleNetworkQueue is the only public entry
 * point. Both dispatch methods and the helpers below them are private and run inside that call.
 */
public class ClientNetworkMessageHandler {

    /**
     * setbackToDefaultActivity passes this activity line to activityStateUpdateCallback unchanged.
     * It replaces the text set when a competition or a Dynamax invasion started.
     */
    public static final String DEFAULT_ACTIVITY = "Exploring the Pokémon World";
    /**
     * One shared lookup for the localized chat and toast strings used by the cases below. It is
     * opened on the "shared_messages" bundle, and keys such as "crew_join_error" or
     * "honey_apply_success" are looked up on it each time a message needs text.
     */
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("shared_messages");
    private final BankDialog bankDialog;
    private final Toaster toaster;
    private final OurPlayer ourPlayer;
    /**
     * Holds inbound messages of both protocol versions. handleNetworkQueue drains it from the
     * head: it peeks a message, handles it, and only then polls it off.
     */
    private final Queue<MessageLite> networkQueue;
    private final RankedBattleService rankedBattleService;
    private final MapManager mapManager;
    private final Stage stage;
    private final Stage secondaryStage;
    private final TradeHouseService tradeHouseService;
    private final OurPlayerManager playerManager;
    private final ChatDialog chatDialog;
    /**
     * This class constructs the shop handler itself rather than receiving it. The Item_Rec_Mess
     * and Hide_Dialog_Mess cases read its modernShopDialog field to decide whether to refresh the
     * shop or keep the dialog flag.
     */
    private final ShopHandler shopHandler;
    private final UIControlPanel uiPanel;
    private final PartyHudPanel partyHudPanel;
    private final PartyPokemonService partyPokemonService;
    private final WorldMapService worldMapService;
    private final AchievementService achievementService;
    private final TradeService tradeService;
    private final NetworkService networkService;
    private final TrainerCardService trainerCardService;
    private final PokemonStorageBoxService storageBoxService;
    private final OrthographicCamera gameCamera;
    private final SelectStarterService selectStarterService;
    private final BagDialogService bagDialogService;
    private final CrewDialogService crewDialogService;
    private final CompetitionUIService competitionUIService;
    /**
     * Receives a readable activity line such as "In a battle with <name>!". Battle starts,
     * competition starts and invasion starts set it, and setbackToDefaultActivity resets it when
     * competitions and invasions end.
     */
    private final Consumer<String> activityStateUpdateCallback;
    private final HUDManager hudManager;
    private final SpeechManager speechManager;
    private final MessageFactory messageFactory;
    private final ChatService chatService;
    private final ModTools modTools;
    private final CasinoService casinoService;
    private final UIBagItemUseResponseHandler uiBagItemUseResponseHandler;
    private final PokemonAfterBattleAndEvolutionMessagesHandler pokemonAfterBattleAndEvolutionMessagesHandler;
    /**
     * Created in the constructor. It gets the frame delta on every handleNetworkQueue call that is
     * not skipped, and it receives every message type that neither dispatcher matches.
     */
    private final BattleManager battleManager;
    private final IVResetUIService ivResetUIService;
    private final NpcMessagesHandler npcMessagesHandler;
    private final FishingService fishingService;
    private final AdditionalNotificationsMessageHandler additionalNotificationsMessageHandler;
    private final GamePassDialogService gamePassDialogService;
    private final DynamaxInvasionMessageHandler dynamaxInvasionMessageHandler;
    private final DailyActivityUIService dailyActivityUIService;
    private final ModeratorCommandsUIService moderatorCommandsUIService;
    private final GameAnalyticsService gameAnalyticsService;
    private final MiningUIService miningUIService;
    private final StorageOrRemoteFileDownloader storageOrRemoteFileDownloader;
    private final SpeechMessageRequestHandler speechMessageRequestHandler;
    private final LeaderboardAndScoreUIService leaderboardAndScoreUIService;
    private final PlayerPartyDialogService playerPartyDialogService;
    private final MapExpeditionDialogService mapExpeditionDialogService;
    private final PokedexService pokedexService;
    private final AccountDialogService accountDialogService;
    private final TutorialManager tutorialManager;
    /**
     * Null until a Don_Shop_Ini_Mess arrives, and each later init message replaces it.
     * Donator_Token_Rem_Mess checks it for null before use, because tokens can be removed without
     * a shop ever having been opened.
     */
    private DonatorShop donatorShop;
    /**
     * The last travel dialog added to the stage. It is kept so that a newer travel list or a
     * travel response can fade it out. It stays null until the first Travel_Detail_Mess that lists
     * at least one destination.
     */
    private VisWindow teleportRequestDialog;

    /**
     * Stores the injected objects, fetches the rest from ClientModule, and builds the sub-handlers
     * that need several of them at once. wildBattleRunDelay is not kept as a field; it only
     * reaches the BattleManager. Some services are built from these parameters rather than from
     * the fields, so most assignments can be reordered. The exceptions are noted at each step.
     */
    public ClientNetworkMessageHandler(BankDialog bankDialog,
                                       Toaster toaster,
                                       OurPlayer ourPlayer,
                                       Queue<MessageLite> networkQueue,
                                       RankedBattleService rankedBattleService,
                                       MapManager mapManager,
                                       Stage stage,
                                       Stage secondaryStage,
                                       TradeHouseService tradeHouseService,
                                       OurPlayerManager playerManager,
                                       ChatDialog chatDialog,
                                       UIControlPanel uiPanel,
                                       PartyHudPanel partyHudPanel,
                                       WorldMapService worldMapService,
                                       AchievementService achievementService,
                                       TradeService tradeService,
                                       NetworkService networkService,
                                       MessageFactory messageFactory,
                                       TrainerCardService trainerCardService,
                                       PokemonStorageBoxService storageBoxService,
                                       OrthographicCamera gameCamera,
                                       SelectStarterService selectStarterService,
                                       PartyPokemonService partyPokemonService,
                                       BagDialogService bagDialogService,
                                       CrewDialogService crewDialogService,
                                       CompetitionUIService competitionUIService,
                                       GamePassDialogService gamePassDialogService, float wildBattleRunDelay, Consumer<String> activityStateUpdateCallback, HUDManager hudManager, PokedexService pokedexService, TutorialManager tutorialManager) {
        this.bankDialog = bankDialog;
        this.toaster = toaster;
        this.ourPlayer = ourPlayer;
        this.networkQueue = networkQueue;
        this.rankedBattleService = rankedBattleService;
        this.mapManager = mapManager;
        this.stage = stage;
        this.secondaryStage = secondaryStage;
        this.tradeHouseService = tradeHouseService;
        this.playerManager = playerManager;
        this.chatDialog = chatDialog;
        // ShopHandler is given only the player here. The stage, map manager and current money are
        // passed on each shop message instead (Mart_Init_Mess, MultiCurrencyShopInitMess,
        // Buyer_NPC_Info_Mess).
        this.shopHandler = new ShopHandler(ourPlayer);
        this.uiPanel = uiPanel;
        this.partyHudPanel = partyHudPanel;
        this.partyPokemonService = partyPokemonService;
        this.worldMapService = worldMapService;
        this.achievementService = achievementService;
        this.tradeService = tradeService;
        this.networkService = networkService;
        this.trainerCardService = trainerCardService;
        this.storageBoxService = storageBoxService;
        this.gameCamera = gameCamera;
        this.selectStarterService = selectStarterService;
        this.bagDialogService = bagDialogService;
        this.crewDialogService = crewDialogService;
        this.competitionUIService = competitionUIService;
        this.activityStateUpdateCallback = activityStateUpdateCallback;
        this.hudManager = hudManager;
        // This field must be assigned before npcMessagesHandler and speechMessageRequestHandler
        // are built further down, because both receive it rather than the ClientModule instance.
        this.speechManager = ClientModule.getInstance(SpeechManager.class);
        this.messageFactory = messageFactory;
        // Must be assigned before the setStage and setPlayer calls below. Both calls run on this
        // same instance, and a null field there would throw.
        this.chatService = ClientModule.getInstance(ChatService.class);
        this.modTools = ClientModule.getInstance(ModTools.class);
        // The casino, fishing, Dynamax, analytics, mining, downloader and leaderboard services
        // come from ClientModule getters rather than from constructor parameters. That is why the
        // cases below pass them the stage, player or HUD on each call.
        this.casinoService = ClientModule.getCasinoService();
        this.uiBagItemUseResponseHandler = new UIBagItemUseResponseHandler(partyPokemonService, playerManager);
        // Must be built before the BattleManager, because the battle manager receives this same
        // instance. handleNetworkQueue also updates it every frame, and the move-learning and
        // evolution cases queue messages into it.
        this.pokemonAfterBattleAndEvolutionMessagesHandler = new PokemonAfterBattleAndEvolutionMessagesHandler(ourPlayer, playerManager, mapManager, ClientModule.getClientNotificationService(), partyHudPanel, stage);
        // wildBattleRunDelay is only used here. The battle manager shares the after-battle
        // handler, chat dialog, stage, player manager, party panel, activity callback and HUD with
        // this class, so it can change the same UI that the dispatch cases touch.
        this.battleManager = new BattleManager(wildBattleRunDelay, ourPlayer, pokemonAfterBattleAndEvolutionMessagesHandler, mapManager, chatDialog, stage, playerManager, partyHudPanel, activityStateUpdateCallback, hudManager);
        this.ivResetUIService = new IVResetUIService(ourPlayer, mapManager, stage);
        // Hands the chat service the stage and player it works with. This wiring is done here
        // because the service instance comes from ClientModule without them.
        chatService.setStage(stage);
        chatService.setPlayer(ourPlayer);
        // Receives both stages, the speech manager and the camera. NpcMovementAfterSpeechMess and
        // NpcStepMess are later handed to it.
        this.npcMessagesHandler = new NpcMessagesHandler(mapManager, ourPlayer, stage, secondaryStage, speechManager, gameCamera);
        this.fishingService = ClientModule.getFishingService();
        this.additionalNotificationsMessageHandler = new AdditionalNotificationsMessageHandler(ClientModule.getClientNotificationService());
        this.gamePassDialogService = gamePassDialogService;
        this.dynamaxInvasionMessageHandler = ClientModule.getDynamaxInvasionMessageHandler();
        this.dailyActivityUIService = new DailyActivityUIService(stage, hudManager);
        this.moderatorCommandsUIService = new ModeratorCommandsUIService(stage);
        this.gameAnalyticsService = ClientModule.getGameAnalyticsService();
        this.miningUIService = ClientModule.getMiningUIService();
        this.storageOrRemoteFileDownloader = ClientModule.getStorageOrRemoteFileDownloader();
        // Gets the network service and message factory, so the option and yes/no question messages
        // can be answered from inside that handler.
        this.speechMessageRequestHandler = new SpeechMessageRequestHandler(mapManager, ourPlayer, stage, speechManager, networkService, messageFactory);
        this.leaderboardAndScoreUIService = ClientModule.getLeaderboardAndScoreUIService();
        // Reads hudManager.topRightPanel during construction. hudManager must therefore be
        // non-null and already have its panel when this constructor runs, or this line throws.
        this.playerPartyDialogService = new PlayerPartyDialogService(stage, mapManager, hudManager.topRightPanel);
        this.mapExpeditionDialogService = new MapExpeditionDialogService(stage, mapManager);
        this.pokedexService = pokedexService;
        this.accountDialogService = new AccountDialogService(stage, ClientModule.getClientNotificationService(), mapManager);
        this.tutorialManager = tutorialManager;
    }

    /**
     * Called with the frame delta. While our player is moving it does nothing, and messages
     * collect in the queue until the step ends. Otherwise it updates the battle manager and the
     * post-battle handler, then handles as many messages as were queued when the loop began.
     */
    public void handleNetworkQueue(float delta) {
        // The early return also skips battleManager.update for that frame, so the delta of frames
        // spent moving is never passed to it.
        if (ourPlayer.isMoving()) {
            return;
        }

        // These two updates run before dispatch. Messages handled later in this call are first
        // seen by these updates on the next call.
        battleManager.update(delta);

        pokemonAfterBattleAndEvolutionMessagesHandler.update();

        // Process the network messages queued so far
        int numMessages = networkQueue.size();

        // The count is read once before the loop, which bounds it. For example, with 3 messages
        // queued at the start and a 4th added while they are handled, the loop runs 3 times and
        // the 4th waits for the next call.
        while (numMessages > 0) {
            numMessages--;
            // peek leaves the message at the head while its handler runs, and the poll below
            // removes it only after handling returns. If a handler throws, the poll is not reached
            // and the same message is at the head on the next call.
            MessageLite message = networkQueue.peek();

            // Dispatch depends on the protobuf class. A message of any other class matches neither
            // branch but is still polled below, so it is dropped without any effect.
            if (message instanceof NetworkProtocol.NetworkMessage) {
                handleV1Message((NetworkProtocol.NetworkMessage) message);
            } else if (message instanceof NetworkProtocolV2.NetworkMessageV2) {
                handleV2Message((NetworkProtocolV2.NetworkMessageV2) message);
            }

            networkQueue.poll();
        }
    }

    /**
     * Dispatches protocol-version-2 messages. Each case pulls the typed payload out of the wrapper
     * with its getter and passes it to one owning service. A few cases touch two targets, and
     * every unmatched type goes to the battle manager.
     */
    private void handleV2Message(NetworkProtocolV2.NetworkMessageV2 message) {
        switch (message.getType()) {
            case BlazeRadarConsumedApplyAgainMess:
                bagDialogService.handleBlazeRadarConsumedApplyAgainMessage();
                break;
            case RegionDifficultyDataResponseMess:
                // Copies four per-region difficulty ids onto our player; see
                // handleRegionDifficultyDataResponseMessage.
                handleRegionDifficultyDataResponseMessage(message.getRegionDifficultyDataResponseMessage());
                break;
            case PokemonPermanentFormUpdateMess:
                // Permanent form changes update only the player manager's data, and no HUD or
                // dialog call is made here.
                playerManager.handlePokemonPermanentFormUpdateMessage(message.getPokemonPermanentFormUpdateMessage());
                break;
            case BannedDataForTierResponseMess:
                // Tier ban data for ranked play is passed unchanged to the ranked battle service.
                rankedBattleService.handleBannedDataForTierResponseMessage(message.getBannedDataForTierResponseMessage());
                break;
            case DiscordRedirectResponseMess:
                // Passes the URL from the response straight to libGDX's Gdx.net.openURI, which
                // asks the platform to open it outside the game.
                Gdx.net.openURI(message.getDiscordRedirectResponseMessage().getUrl());
                break;
            case MapExpeditionInitMess:
                // An expedition start touches two places. The dialog service is called first
                // without the payload, then the top-right HUD panel receives the payload.
                mapExpeditionDialogService.handleMapExpeditionInitMessage();
                hudManager.getTopRightPanel().handleMapExpeditionInitMessage(message.getMapExpeditionInitMessage());
                break;
            case MapExpeditionPlayerHistoryResponseMess:
                mapExpeditionDialogService.handleMapExpeditionPlayerHistoryResponseMessage(message.getMapExpeditionPlayerHistoryResponseMessage());
                break;
            case MapExpeditionLeaderboardDataResponseMess:
                // This is the only expedition case that also passes ourPlayer along with the
                // payload.
                mapExpeditionDialogService.handleMapExpeditionLeaderboardDataResponseMess(message.getMapExpeditionLeaderboardDataResponseMessage(), ourPlayer);
                break;
            case MapExpeditionInitFailureResponseMess:
                mapExpeditionDialogService.handleMapExpeditionInitFailureResponseMessage(message.getMapExpeditionInitFailureResponseMessage());
                break;
            case MapExpeditionAtlasDialogOpenResponseMess:
                mapExpeditionDialogService.handleMapExpeditionAtlasDialogOpenResponseMessage(message.getMapExpeditionAtlasDialogOpenResponseMessage());
                break;
            case MapExpeditionProgressResponseMess:
                // Expedition progress and failure update only the top-right panel, not the
                // expedition dialog service.
                hudManager.getTopRightPanel().handleMapExpeditionProgressResponseMessage(message.getMapExpeditionProgressResponseMessage());
                break;
            case MapExpeditionFailureMess:
                hudManager.getTopRightPanel().handleMapExpeditionFailureMessage();
                break;
            case MapExpeditionInitChoseOptionsRequestMess:
                mapExpeditionDialogService.handleMapExpeditionInitChoseOptionsRequestMessage(message.getMapExpeditionInitChoseOptionsRequestMessage());
                break;
            case VolatileItemDropMess:
                // Volatile item drops go only to the player manager.
                playerManager.handleVolatileItemDropEventMessage(message.getVolatileItemDropMessage());
                break;
            case PlayerPartyDialogOpenRequestMess:
                // All player party cases go to playerPartyDialogService: open request, view,
                // action result, kick, event, creation and the invite cases. That service was
                // built in the constructor with the stage, map manager and top-right panel.
                playerPartyDialogService.handlePlayerPartyDialogOpenRequestMessage();
                break;
            case ViewPartyDetailsResponseMess:
                playerPartyDialogService.handlePartyViewResponseMessage(message.getViewPartyDetailsResponseMessage());
                break;
            case PartyActionResultMess:
                playerPartyDialogService.handlePartyActionResultMessage(message.getPartyActionResultMessage());
                break;
            case KickedFromPartyMess:
                playerPartyDialogService.handleKickedFromPartyMessage();
                break;
            case PartyEventMess:
                playerPartyDialogService.handlePartyEventMessage(message.getPartyEventMessage());
                break;
            case PartyCreateResponseMess:
                playerPartyDialogService.handlePartyCreateResponseMessage(message.getPartyCreateResponseMessage());
                break;
            case PartyInviteServerResponseMess:
                playerPartyDialogService.handlePartyInviteServerResponseMessage(message.getPartyInviteServerResponseMessage());
                break;
            case InvitedToPartyRequestMess:
                playerPartyDialogService.handleInvitedToPartyRequestMessage(message.getInvitedToPartyRequestMessage());
                break;
            case InvitedToPartyResponseResultMess:
                playerPartyDialogService.handleInvitedToPartyResponseResultMessage(message.getInvitedToPartyResponseResultMessage());
                break;
            case PendingPartyInviteResultMess:
                playerPartyDialogService.handlePendingPartyInviteResultMessage(message.getPendingPartyInviteResultMessage());
                break;
            case RepelStepsLeftResponseMess:
                // Repel step counts go to player data only; the repel HUD icon is handled by the
                // V1 repel cases.
                playerManager.handleRepelStepsLeftInfoMessage(message.getRepelStepsLeftResponseMessage());
                break;
            case ShinyTrackerDataResponseMess:
                // Shiny tracker data goes to the HUD manager, which also receives the shiny
                // tracker apply, consume and set messages in the V1 dispatcher.
                hudManager.handleShinyTrackerDataResponseMessage(message.getShinyTrackerDataResponseMessage());
                break;
            case PlayerDataResponseMess:
                // Player data for moderators uses the same handle method name that the moderator
                // log cases in the V1 dispatcher use; each payload type selects its own overload.
                moderatorCommandsUIService.handle(message.getPlayerDataResponseMessage());
                break;
            case AlphaRageActivationMess:
                // Alpha rage activation is a map-level effect handled by the map manager.
                mapManager.handleAlphaRageActivation(message.getAlphaRageActivationMessage());
                break;
            case MoveReplacedSilentlyMess:
                playerManager.handleMoveReplaedSilentlyMessage(message.getMoveReplacedSilentlyMessage());
                break;
            case PokemonLocationResponseMess:
                // The three Pokédex lookups (locations, evolutions, drop data) go to the injected
                // pokedexService.
                pokedexService.handlePokemonLocationsResponseMessage(message.getPokemonLocationResponseMessage());
                break;
            case PokemonEvolutionsResponseMess:
                pokedexService.handlePokemonEvolutionsResponseMessage(message.getPokemonEvolutionsResponseMessage());
                break;
            case PokemonDropDataResponseMess:
                pokedexService.handlePokemonDropDataReponseMessage(message.getPokemonDropDataResponseMessage());
                break;
            case AccountDetailsResponseMess:
                // The account detail, update and email verification responses all go to
                // accountDialogService, which the constructor built with the notification service.
                accountDialogService.handleAccountDetailsResponseMessage(message.getAccountDetailsResponseMessage());
                break;
            case AccountUpdateResponseMess:
                accountDialogService.handleAccountUpdateResponseMessage(message.getAccountUpdateResponseMessage());
                break;
            case EmailVerificationResponseMess:
                accountDialogService.handleEmailVerificationResponseMessage(message.getEmailVerificationResponseMessage());
                break;
            case EmailVerificationStatusResponseMess:
                accountDialogService.handleEmailVerificationStatusResponseMessage(message.getEmailVerificationStatusResponseMessage());
                break;
            case TradeHouseWishlistActionResponseMess:
                // Wishlist actions and notifications go to the trade house service, like the trade
                // house cases in the V1 dispatcher.
                tradeHouseService.handleTradeHouseWishlistActionResponseMessage(message.getTradeHouseWishlistActionResponseMessage());
                break;
            case TradeHouseWishlistNotificationMess:
                tradeHouseService.handleTradeHouseWishlistNotificationMessage(message.getTradeHouseWishlistNotificationMessage());
                break;
            case WildEncounterEmoteMess:
                // Battle emotes above wild encounters are added and removed through the map
                // manager.
                mapManager.handleWildEncounterEmoteMessage(message.getWildEncounterEmoteMessage());
                break;
            case RemoveBattleEmoteMess:
                mapManager.handleRemoveBattleEmoteMessage(message.getRemoveBattleEmoteMessage());
                break;
            case PlayerMountUpdateMess:
                // After the map manager changes our mount, the HUD is told through
                // playerSpriteUpdated. The same call follows our paper-doll, surf, mount attach
                // and mount remove cases.
                mapManager.updateMountForOurPlayer(message.getPlayerMountUpdateMessage());
                hudManager.playerSpriteUpdated();
                break;
            case EnemyMountUpdateMess:
                // Another player's mount changes only on the map. In this class,
                // playerSpriteUpdated is called only for changes to our own sprite.
                mapManager.updateMountForEnemy(message.getEnemyMountUpdateMessage());
                break;
            case RechallengeableNpcViewResponseMess:
                // The NPC rechallenge, Battle Frontier and Battle Tower views are shown by the
                // top-right panel.
                hudManager.getTopRightPanel().handleRechallengeableNpcViewResponseMessage(message.getRechallengeableNpcViewResponseMessage());
                break;
            case BattleFrontierViewResponseMess:
                hudManager.getTopRightPanel().handleBattleFrontierViewResponseMessage(message.getBattleFrontierViewResponseMessage());
                break;
            case BattleTowerViewResponseMess:
                hudManager.getTopRightPanel().handleBattleTowerViewResponseMessage(message.getBattleTowerViewResponseMessage());
                break;
            case PlayerWarningMess:
                // Builds a warning dialog whose acknowledgement is sent back to the server; see
                // handlePlayerWarningMessage.
                handlePlayerWarningMessage(message.getPlayerWarningMessage());
                break;
            case FishingRodChangeResponseMess:
                // The fishing rod, bait, automation, module and treasure cases all go to
                // fishingService from ClientModule. Cases without a payload call methods with no
                // arguments, because the message type alone carries the event.
                fishingService.handleFishingRodChangeResponseMessage(message.getFishingRodChangeResponseMessage());
                break;
            case FishingRodEquippedStatusMess:
                fishingService.handleFishingRodEquippedStatusMessage(message.getFishingRodEquippedStatusMessage());
                break;
            case FishingBaitChangeResponseMess:
                fishingService.handleFishingBaitChangeResponseMessage(message.getFishingBaitChangeResponseMessage());
                break;
            case FishingBaitDepletedMess:
                fishingService.handleFishingBaitDepletedMessage();
                break;
            case FishingBaitInactiveMess:
                fishingService.handleFishingBaitInactiveMessage();
                break;
            case FishingBaitReactivatedMess:
                fishingService.handleFishingBaitReactivatedMessage();
                break;
            case FishingAutomationToggleResponseMess:
                fishingService.handleFishingAutomationToggleResponse(message.getFishingAutomationToggleResponse());
                break;
            case FishingAutomationInactiveMess:
                fishingService.handleFishingAutomationInactiveMessage();
                break;
            case FishingAutomationReactivatedMess:
                fishingService.handleFishingAutomationReactivatedMessage();
                break;
            case TreasureMinigameStartMess:
                // The treasure minigame start is the only fishing case here that also receives the
                // tutorial manager.
                fishingService.handleTreasureMinigameStart(message.getTreasureMinigameStartMessage(), tutorialManager);
                break;
            case TreasureMinigameServerResultMess:
                // The treasure result needs the HUD, player manager and our player in addition to
                // the payload.
                fishingService.handleTreasureMinigameResult(message.getTreasureMinigameServerResultMessage(), hudManager, playerManager, ourPlayer);
                break;
            case FishingModulesStatusMess:
                fishingService.handleFishingModulesStatusMessage(message.getFishingModulesStatusMessage());
                break;
            case FishingModuleApplyResponseMess:
                fishingService.handleFishingModuleApplyResponseMessage(message.getFishingModuleApplyResponseMessage());
                break;
            case FishingModuleExpiredMess:
                fishingService.handleFishingModuleExpiredMessage(message.getFishingModuleExpiredMessage());
                break;
            case TriggerTutorialMess:
                NetworkProtocolV2.NetworkMessageV2.TriggerTutorialMessage tutorialMessage = message.getTriggerTutorialMessage();
                // Only two tutorial types do anything. EV_ALLOCATION shows the tutorial manager's
                // EV tutorial, and CREW shows the crew unlock tooltip on the top-left panel with
                // the tutorial manager. Any other tutorial type is ignored.
                if (tutorialMessage.getTutorialType() == NetworkProtocolV2.NetworkMessageV2.TutorialType.EV_ALLOCATION) {
                    tutorialManager.showEVAllocationTutorial();
                } else if (tutorialMessage.getTutorialType() == NetworkProtocolV2.NetworkMessageV2.TutorialType.CREW) {
                    hudManager.topLeftMainUIControlPanel.showCrewUnlockTooltip(tutorialManager);
                }
                break;
            default:

                // Anything not handled here is passed on to the battle manager
                battleManager.queueMessage(message);
                break;
        }
    }

    /**
     * Dispatches protocol-version-1 messages. Several cases update more than one service in a
     * fixed order. Some branch on payload content, such as empty lists or approval flags. Some
     * types are matched only so they can be ignored. Unmatched types go to the battle manager.
     */
    private void handleV1Message(NetworkProtocol.NetworkMessage message) {
        switch (message.getType()) {

            case DonatorItemStockUpdateMess:
                // Updates the stock shown by the shop built from the latest Don_Shop_Ini_Mess.
                donatorShop.handleDonatorItemStockUpdateMessage(message.getDonatorItemStockUpdateMessage());
                break;
            case GenericLeaderboardMess:
                // Both leaderboard cases pass the stage and player manager on each call, because
                // the leaderboard service came from ClientModule without them.
                leaderboardAndScoreUIService.handleGenericLeaderboardMessage(stage, message.getGenericLeaderboardMessage(), playerManager);
                break;
            case PartyScoreMess:
                leaderboardAndScoreUIService.handlePartyScoreMessage(stage, message.getPartyScoreMessage(), playerManager);
                break;
            case AssetDownloadResponseMess:
                // Asset download responses are handed to the downloader fetched from ClientModule
                // in the constructor.
                storageOrRemoteFileDownloader.handle(message.getAssetDownloadResponseMessage());
                break;
            case Opp_Movement_Mess:
                // Another player's movement is queued on the map manager rather than applied at
                // once. The legacy Movement_Mess below feeds the same queue with the same payload.
                mapManager.queueMovement(message.getOpponentMovementMessage());
                break;

            case Wild_Bat_Init_Mess:
                // Start sequence shared with the NPC and PvP starts. The battle manager starts the
                // battle, the party HUD and bag are cleared for it, the map manager's dialog flag
                // is set to true, and the activity line names the opponent. Here the name comes
                // from PokemonUIUtils.getName and the wild Pokémon's Pokédex number.
                battleManager.startNewBattle(message.getWildBattleInitMessage());
                partyHudPanel.clearForBattle();
                bagDialogService.removeBagForBattle();
                mapManager.dialogShown(true);
                activityStateUpdateCallback.accept("In a battle with " + PokemonUIUtils.getName(message.getWildBattleInitMessage().getPokedexNum()) + "!");
                break;
            case Npc_Batt_Init_Mess:
                // Same sequence as a wild battle. The opponent's name is taken from the NPC init
                // payload with NPCBattleController.getEnemyName.
                battleManager.startNewBattle(message.getNpcBattleInitMessage());
                partyHudPanel.clearForBattle();
                bagDialogService.removeBagForBattle();
                mapManager.dialogShown(true);
                activityStateUpdateCallback.accept("In a battle with " + NPCBattleController.getEnemyName(message.getNpcBattleInitMessage()) + "!");
                break;
            case Pvp_Init_Mess:
                // Same sequence again. The activity text says PvP, and the name comes from
                // PvpBattleController.getEnemyName.
                battleManager.startNewBattle(message.getPvpInitMessage());
                partyHudPanel.clearForBattle();
                bagDialogService.removeBagForBattle();
                mapManager.dialogShown(true);
                activityStateUpdateCallback.accept("In a PvP Battle with " + PvpBattleController.getEnemyName(message.getPvpInitMessage()) + "!");
                break;
            case PvpInitWithLeadPickingMess:
                // A lead-picking PvP start runs the same sequence. The later
                // PvpInitAfterLeadSelectionMess goes only to the battle manager, not through this
                // sequence.
                battleManager.startNewBattle(message.getPvpInitWithLeadPickingMessage());
                partyHudPanel.clearForBattle();
                bagDialogService.removeBagForBattle();
                mapManager.dialogShown(true);
                activityStateUpdateCallback.accept("In a PvP Battle with " + PvpBattleController.getEnemyName(message.getPvpInitMessage()) + "!");
                break;
            case PvpInitAfterLeadSelectionMess:
                battleManager.handlePvpInitAfterTeamLeadSelectionMessage(message.getPvpInitAfterLeadSelectionMessage());
                break;
            case HpSyncAfterBattleMess:
                // The HP sync after a battle is applied through the battle manager, not the player
                // manager.
                battleManager.syncHpAfterBattle(message.getHpSyncAfterBattleMessage());
                break;
            case SetPlayerNotBattlingOnClientMessage:
                // Ends the client battle state and clears the dialog flag that the start sequence
                // set to true.
                battleManager.setPlayerNotBattling();
                mapManager.dialogShown(false);
                break;
            case CompetitivePokemonUsageDataResponseMess:
                rankedBattleService.handleCompetitivePokemonUsageDataResponseMessage(message.getCompetitivePokemonUsageDataResponseMessage());
                break;
            case Ranked_Loss_Mess:
                rankedBattleService.handleRankedBattleLossMessage(message.getRankedBattleLossMessage());
                break;
            case Ranked_Victory_Mess:
                rankedBattleService.handleRankedBattleVictoryMessage(message.getRankedBattleVictoryMessage());
                break;
            case RankedBattleTieMess:
                rankedBattleService.handleRankedBattleTieMessage();
                break;
            case Ranked_Clause_Viol_Mess:
                // Among the ranked cases, only a clause violation also clears the dialog flag.
                rankedBattleService.handleClauseViolationMessage(message.getRankedClauseViolateMessage());
                mapManager.dialogShown(false);
                break;
            // Ignored message types
            case Daily_Reward_Info_Mess:
            case Daily_Reward_Claim_Res_Mess:
                break;
            // These and the two daily reward types above are matched so they stop with a break.
            // Without these cases they would reach the default branch and be queued on the battle
            // manager.
            case ShinyTrackerIncrementMess:
            case OreRadarScanFailureMess:
            case OreRadarScanSuccessMess:
                break;
            case LadderLeaderboardResponseMess:
                // Ladder leaderboard data goes to the ranked battle service, like the other ladder
                // and PvP team cases further down.
                rankedBattleService.handleLadderLeaderboardResponseMessage(message.getLadderLeaderboardResponseMessage());
                break;
            case Trade_House_Item_Sold:
                tradeHouseService.handleTradeHouseItemSoldMessage(message.getTradeHouseItemSoldMessage());
                break;
            case Shop_Membership_Applied_Mess:
                tradeHouseService.handleMembershipAppliedMessage(message.getShopMembershipAppliedMessage());
                break;
            case Trade_House_Cash_Withdrawl_Res_Mess:
                tradeHouseService.handleTradeHouseAccountMoneyWithdrawSuccessMessage(message.getTradeHouseCashWithdrawlResponseMessage());
                break;
            case Trade_House_Init_Mess:
                // Open party Pokémon dialogs are removed before the trade house opens.
                // Box_Init_Mess and Trade_Init_Mess do the same before their own dialogs.
                partyPokemonService.removeAllDialogs();
                tradeHouseService.handleTradeHouseInitMessage(message.getTradeHouseInitMessage());
                break;
            case Trade_House_Action_Violation_Mess:
                tradeHouseService.handleTradeHouseActionViolationMessage(message.getTradeHouseActionViolationMessage());
                break;
            case TradeHouseHistoryResponseMess:
                tradeHouseService.handleTradeHouseHistoryResponseMessage(message.getTradeHouseHistoryReponseMessage());
                break;
            case Trade_House_Account_Details_Mess:
                tradeHouseService.handleTradeHouseAccountDetailsMessage(message.getTradeHouseAccountDetailsMessage());
                break;
            case Trade_House_Pokemon_Placed_Mess:
                // The placed Pokémon goes to the trade house view first, then to the player
                // manager, with the same payload.
                tradeHouseService.handleTradeHousePokemonPlacedMessage(message.getTradeHousePokemonPlacedMessage());
                playerManager.handleTradeHousePokemonPlacedMessage(message.getTradeHousePokemonPlacedMessage());
                break;
            case Trade_House_Item_Placed_Mess:
                tradeHouseService.handleTradeHouseItemPlacesMessage(message.getTradeHouseItemPlacedMessage());
                break;
            case Trade_House_Pokemon_Removed_Mess:
                // Here the player manager receives only the Pokémon carried inside the payload,
                // and it is updated before the trade house view.
                playerManager.handleTradeHousePokemonRemovedFromRegistrationMessage(message.getTradeHousePokemonRemovedMessage().getOurPokemon());
                tradeHouseService.handleTradeHousePokemonRemovedFromRegistrationMessage(message.getTradeHousePokemonRemovedMessage());
                break;
            case Trade_House_Item_Removed_Mess:
                tradeHouseService.tradeHouseHouseItemRemovedFromRegistrationMessage(message.getTradeHouseItemRemovedMessage());
                break;
            case Trade_House_Pokemon_Received_Mess:
                // The player manager is updated first, then the trade house view, with the same
                // payload.
                playerManager.handleTradeHousePokemonReceivedMessage(message.getTradeHousePokemonReceivedMessage());
                tradeHouseService.handleTradeHousePokemonReceivedMessage(message.getTradeHousePokemonReceivedMessage());
                break;
            case Trade_House_Req_Res_Summ_Mess:
                tradeHouseService.handleTradeHouseRequestResultSummaryMessage(message.getTradeHouseRequestResultSummaryMessage());
                break;
            case Trade_House_Search_Response_Mess:
                tradeHouseService.handleTradeHouseSearchResponseMessage(message.getTradeHouseSearchResponseMessage());
                break;
            case Trade_House_Our_Entity_View_Mess:
                tradeHouseService.handleTradeHouseViewResponseMessage(message.getTradeHouseOurEntityViewMessage());
                break;
            case Box_Name_Update_Request_Response_Mess:
                NetworkProtocol.NetworkMessage.BoxNameUpdateRequestResponseMessage boxMessage = message.getBoxNameUpdateRequestResponseMessage();
                storageBoxService.handleNameUpdateResponseMessage(boxMessage);
                break;
            case Already_Looking_For_Ranked:
                // The answer is only a localized chat line; no ranked service method is called.
                chatDialog.addSystemMessage(LOCALE_SERVICE.get("already_looking_for_ranked"));
                break;
            case Ranked_Invalid_Team:
                rankedBattleService.handleInvalidTeamMessage(message.getInvalidRankedTeam());
                break;
            case Ranked_Pvp_Found:
                // Found and not-found results for ranked matchmaking carry no payload.
                rankedBattleService.handleRankedPvpFound();
                break;
            case Ranked_Pvp_Not_Found:
                rankedBattleService.handleRankedPvpNotFound();
                break;
            case CancelRankedQueueResponseMess:
                rankedBattleService.handleCancelRankedQueueResponseMessage(message.getCancelRankedQueueResponseMessage());
                break;
            case Item_Sell_Req_Res_Mess:
                // Sell responses go to the shop handler constructed by this class.
                shopHandler.handleItemSellRequestResponseMessage(message.getSellItemRequestResponse());
                break;
            case Altr_Got_Money_Mess:
                NetworkProtocol.NetworkMessage.AltarGotMoneyMessage altarGotMoneyMessage = message.getAltarGotMoneyMessage();
                // Donation announcement: the inner switch picks the locale key from the exp type.
                // For example, SERVER_ITEM uses "drop_donation_received", filled with username,
                // amount and amount left in that order. Other exp types add no chat line.
                switch (altarGotMoneyMessage.getExpType()) {

                    case SERVER:
                        chatDialog.addSystemMessage(AltarDialog.Companion.getLOCALE_SERVICE().get("exp_donation_received", altarGotMoneyMessage.getUsername(), altarGotMoneyMessage.getAmount(), altarGotMoneyMessage.getAmountLeft()));
                        break;
                    case SERVER_ITEM:
                        chatDialog.addSystemMessage(AltarDialog.Companion.getLOCALE_SERVICE().get("drop_donation_received", altarGotMoneyMessage.getUsername(), altarGotMoneyMessage.getAmount(), altarGotMoneyMessage.getAmountLeft()));
                        break;
                    case SERVER_FISH:
                        chatDialog.addSystemMessage(AltarDialog.Companion.getLOCALE_SERVICE().get("fish_donation_received", altarGotMoneyMessage.getUsername(), altarGotMoneyMessage.getAmount(), altarGotMoneyMessage.getAmountLeft()));
                        break;
                    default:
                        break;
                }
                break;
            case Altar_Donation_Info_Mess:
                // Altar donation info and donation responses update the top-right panel.
                hudManager.getTopRightPanel().handleAltarDonationInfoMessage(message.getAltarDonationInfoMessage());
                break;
            case Altar_Donation_Req_Res_Mess:
                hudManager.getTopRightPanel().handleAltarDonationRequestResponseMessage(message.getAltarDonationRequestResponseMessage());
                break;
            case Altar_Triggered_Mess:
                uiPanel.handleAltarTriggeredMessage(message.getAltarTriggeredMessage(), hudManager);
                break;
            case Altar_In_Progress_Mess:
                // The in-progress case reads the same payload getter as Altar_Triggered_Mess; only
                // the UI panel method differs.
                uiPanel.handleAltarInProgressMessage(message.getAltarTriggeredMessage(), hudManager);
                break;
            case Altar_Inactive_Mess:
                // Passes three top-right panel method references as callbacks instead of the panel
                // itself. Each one is bound to the panel that getTopRightPanel returns when this
                // line runs.
                uiPanel.handleAltarInactiveMessage(message.getAltarInactiveMessage(), hudManager.getTopRightPanel()::removeExpPriestIcon, hudManager.getTopRightPanel()::removeItemPriestIcon, hudManager.getTopRightPanel()::handleFishingPriestBoostOver);
                break;
            case Create_Crew_Info_Mess:
                uiPanel.handleCreateCrewInfoMessage(message.getCreateCrewInfoMessage());
                break;
            case CrewLevelUpMess:
                // Crew level-ups, action results, teleport failures, details, invites and storage
                // details go to the crew dialog service.
                crewDialogService.handleLevelUpMessage(message.getCrewLevelUpMessage());
                break;
            case Crew_Action_Succ_Mess:
                crewDialogService.handleCrewActionSuccessMessage(message.getCrewActionSuccessMessage());
                break;
            case Crew_Action_Fail_Mess:
                crewDialogService.handleCrewActionFailureMessage(message.getCrewActionFailureMessage());
                break;
            case CWFastTeleportFailureMess:
                crewDialogService.handleCWFastTeleportFailureMessage(message.getCWFastTeleportFailureMessage());
                break;
            case Crew_Det_Mess:
                crewDialogService.handleCrewDetailsMessage(message.getCrewDetailMessage());
                break;
            case Crew_Invitation_Acc_Fail_Mess:
                // The dialog flag is cleared before the join error is written to chat.
                mapManager.dialogShown(false);
                chatDialog.addSystemMessage(LOCALE_SERVICE.get("crew_join_error"));
                break;
            case Crew_Kicked_Mess_Our:
                // Our crew id is set to the value carried by the kick payload. The chat line then
                // names the crew, and the crew dialog is closed by force.
                ourPlayer.setCrewId(message.getKickedFromCrewMessage().getCrewId());
                chatDialog.addSystemMessage(LOCALE_SERVICE.get("kicked_from_crew", message.getKickedFromCrewMessage().getCrewName()));
                crewDialogService.closeCrewDialogForced();
                break;
            case Crew_Invite_Accept_Succ_Mess:
                // The join message names the crew, our crew id is set from the same payload, and
                // the dialog flag is cleared.
                chatDialog.addSystemMessage(LOCALE_SERVICE.get("crew_join_success", message.getCrewInviteAcceptSuccessMessage().getCrewName()));
                ourPlayer.setCrewId(message.getCrewInviteAcceptSuccessMessage().getCrewId());
                mapManager.dialogShown(false);
                break;
            case Crew_Invite_Rejected_Succ_Mess:
                chatDialog.addSystemMessage(LOCALE_SERVICE.get("crew_invitation_rejected"));
                break;
            case Crew_Leader_Update_Mess:
                // Crew leader changes and departures update the UI panel. Member joins and kicks
                // only add chat lines.
                uiPanel.handleCrewLeaderUpdateMessage(message.getCrewLeaderUpdateMessage());
                break;
            case Crew_Member_Left_Mess:
                uiPanel.handleCrewMemberLeftMessage(message.getCrewLeftMessage());
                break;
            case Crew_Member_Join_Mess:
                chatDialog.addSystemMessage(LOCALE_SERVICE.get("crew_member_joined", message.getCrewMemberJoinedMessage().getUsername()));
                break;
            case Crew_Member_Kick_Mess:
                chatDialog.addSystemMessage(LOCALE_SERVICE.get("crew_member_kicked", message.getCrewMemberKickMessage().getUsername()));
                break;
            case Pokemon_Ability_Perma_Change_Mess:
                // Permanent ability changes update player data only.
                playerManager.handlePokeAbilityPermaChangeMessage(message.getPokemonAbilityPermaChangeMessage());
                break;
            case Crew_Invite_Req_Mess:
                crewDialogService.handleCrewInviteRequestMessage(message.getCrewInviteRequestMessage());
                break;
            case CrewStorageDetailsResponseMess:
                crewDialogService.handleCrewStorageDetailMessage(message.getCrewStorageDetailsResponseMessage());
                break;
            case Box_Expanded_Mess:
                // The same localized text is shown in chat and as a toast.
                String text = LOCALE_SERVICE.get("storage_box_add_success");
                chatDialog.addSystemMessage(text);
                toaster.showMessageToast(text);
                break;
            case Bank_Init_Mess:
                // The bank dialog is shown on the main stage passed in here.
                bankDialog.showBankingDialog(message.getBankInitMessage(), stage);
                break;
            case PBOMembershipAppliedMess:
                playerManager.handleBankMembershipAppliedMessage(message.getBankMembershipAppliedMessage());
                break;
            case Bank_Session_Close_Mess:
                bankDialog.closeDialog();
                // Closes the bank dialog and toasts the text sent by the server, not a localized
                // key.
                toaster.showMessageToast(message.getBankSessionCloseMessage().getMessage());
                break;
            case Bank_Act_Com_Mess:
                // Player data is updated first, then the bank dialog, and finally the HUD is told
                // that money changed.
                playerManager.handleBankActionCompleteMessage(message.getBankActionCompleteMessage());
                bankDialog.handleBankActionCompleteMessage(message.getBankActionCompleteMessage());
                hudManager.moneyUpdated();
                break;
            case Movement_Mess:
                // Legacy movement type: it logs a debug line, then queues the movement payload
                // exactly as Opp_Movement_Mess does.
                Gdx.app.log("DEBUG", "Movement message old.");
                mapManager.queueMovement(message.getOpponentMovementMessage());
                break;
            case Enemy_Init_Mess:
                // Other players are added with the game camera and the secondary stage, which the
                // NPC, Dynamax and mining cases also use for world actors.
                mapManager.addEnemyPlayer(gameCamera, message.getEnemyInitMessage(), secondaryStage);
                break;
            case OthersFollowingPokemonUpdateMess:
                // The project's Optional holds the enemy only if the map knows this player id;
                // otherwise the update is ignored. The callback implements the project's own
                // Consumer interface anonymously.
                mapManager.getEnemyPlayer(message.getOthersFollowingPokemonUpdateMessage().getPlayerId()).ifPresent(new Consumer<EnemyPlayer>() {
                    @Override
                    public void accept(EnemyPlayer enemyPlayer) {
                        enemyPlayer.setShowFollowPokemon(message.getOthersFollowingPokemonUpdateMessage().getShow());
                    }
                });
                break;
            case DynamaxInvasionOverAnnounceMess:
                dynamaxInvasionMessageHandler.handle(message.getDynamaxInvasionOverAnnounceMessage(), hudManager);
                break;
            case DynamaxInvasionStartAnnounceMess:
                // An invasion start sets the activity line before the handler runs. The invasion
                // over case resets it with setbackToDefaultActivity, also before its handler.
                activityStateUpdateCallback.accept("Trying to save PBO from Dynamax invasion.");
                dynamaxInvasionMessageHandler.handle(message.getDynamaxInvasionStartAnnounceMessage(), hudManager);
                break;
            case DynamaxInvasionOverMess:
                setbackToDefaultActivity();
                dynamaxInvasionMessageHandler.handle(message.getDynamaxInvasionOverMessage());
                break;
            case DynamaxAttackNpcInitMess:
                // The Dynamax handler overloads differ in their extra arguments. The NPC init
                // needs the secondary stage and camera, and the announcements and leaderboard
                // updates need the HUD.
                dynamaxInvasionMessageHandler.handle(message.getDynamaxAttackNpcInitMessage(), secondaryStage, gameCamera);
                break;
            case DynamaxHpHudUpdateMessage:
                dynamaxInvasionMessageHandler.handle(message.getDynamaxAttackNpcHUDHpUpdateMessage());
                break;
            case DynamaxDefeatedRewardAndRankMess:
                dynamaxInvasionMessageHandler.handle(message.getDynamaxDefeatedRewardAndRankMessage());
                break;
            case BasicChatBroadcastMess:
                // Broadcast chat lines go straight to the chat dialog. The item, Pokémon, shiny
                // tracker and private chat cases do the same.
                chatDialog.showMessage(message.getBasicChatBroadcastMessage());
                break;
            case Swit_Map_Mess:
                // A map switch first sets up the new map, then tells the HUD and the world map
                // service that the map changed. Both are notified only after setup returns.
                mapManager.setupNewMap(message.getSwitchMapMessage(), stage, secondaryStage, gameCamera);
                hudManager.mapChanged();
                worldMapService.mapChanged();
                break;
            case Enemy_Rem_Mess:
                mapManager.removeEnemyPlayer(message.getEnemyRemoveMessage());
                break;
            case Heal_Team_Mess:
                // The team is healed in player data before the party HUD panel refreshes its
                // members.
                playerManager.healOurPlayerTeam();
                partyHudPanel.updatePartyMembersAndSetMapManagerDialogShownToTrue();
                break;
            case Ack_Map_Loading_Mess:
                // Map loading ends here. Queued steps are dropped, our player is placed at the
                // server's position, movement is allowed again and the map loading flag is
                // cleared. updatePartyLeaderPosition runs after setPosition, so it reads the new
                // coordinates.
                ourPlayer.clearMovementQueue();
                ourPlayer.setPosition(message.getAckMapLoadingMessage().getPosX(), message.getAckMapLoadingMessage().getPosY());
                ourPlayer.canProceed(true);
                mapManager.setMapLoading(false);
                ourPlayer.updatePartyLeaderPosition();
                break;
            case Sync_Upd_Mess:
                // Same resync as Ack_Map_Loading_Mess, except the map loading flag is left alone
                // and the map manager is asked to sync fishing after the position jump.
                ourPlayer.clearMovementQueue();
                ourPlayer.setPosition(message.getSyncUpdateMessage().getPosX(), message.getSyncUpdateMessage().getPosY());
                ourPlayer.canProceed(true);
                ourPlayer.updatePartyLeaderPosition();
                mapManager.syncFishing();
                break;
            case Req_Mess:
                // Requests from the map manager receive the chat dialog as well as the payload.
                mapManager.handleRequest(message.getRequestMessage(), chatDialog);
                break;
            case Party_Lead_Cha_Rep:
                // The party leader changes only when the server approved the request. A rejected
                // reply causes no update and no message.
                if (message.getPartyLeaderChangeReply().getApproved()) {
                    playerManager.updatePartyLeader(message.getPartyLeaderChangeReply().getPartyNum());
                    partyHudPanel.updatePartyMembersAndSetMapManagerDialogShownToTrue();
                }
                break;
            case PartyPokemonSwapResponseMess:
                playerManager.handlePartyPokeSwapMessage(message.getPartyPokemonSwapResponseMessage());
                break;
            case Box_Init_Mess:
                // Party dialogs are removed before the box dialog opens; the box dialog gets the
                // stage, the payload and our player.
                partyPokemonService.removeAllDialogs();
                storageBoxService.showBoxDialog(stage, message.getBoxInitMessage(), ourPlayer);
                break;
            case Poke_With_Req_Rep_Mess:
                // Withdraw and deposit replies also receive the party HUD panel, because they
                // change party membership.
                storageBoxService.handlePokemonWithdrawResponseMessage(message.getPokemonWithdrawRequestReplyMessage(), partyHudPanel);
                break;
            case Poke_Rel_Req_Rep_Mess:
                storageBoxService.handlePokemonReleaseMessage(message.getPokemonReleaseRequestReplyMessage());
                break;
            case PokemonReleaseResponseDirectlyFromChatMes:
                storageBoxService.handlePokemonReleasedDirectlyFromChatResponseMessage(message.getPokemonReleaseResponseDirectlyFromChatMessage());
                break;
            case Poke_Dep_Req_Rep_Mess:
                storageBoxService.handlePokemonDepositResponseMessage(message.getPokemonDepositRequestReplyMessage(), partyHudPanel);
                break;
            case Mart_Init_Mess:
                // The mart receives the money held on our player at the moment this message is
                // handled.
                shopHandler.showMart(message.getMartInitMessage(), stage, mapManager, ourPlayer.getMoney());
                break;
            case Mart_Item_Pur_Rep_Mess:
                // The player manager applies the purchase first. The shop then refreshes with the
                // money amount from the reply rather than from ourPlayer, and the HUD is told that
                // money changed.
                playerManager.handleItemBought(message.getItemPurchaseRequestReplyMessage());
                shopHandler.updateShopAfterPurchase(message.getItemPurchaseRequestReplyMessage().getPlayerMoney());
                hudManager.moneyUpdated();
                break;
            case MultiCurrencyShopInitMess:
                shopHandler.showItemCurrencyShop(message.getMultiCurrencyShopInitMessage(), stage, mapManager);
                break;
            case Item_Curr_Shop_Clos_Mess:
                // Toasts the error string carried by the close message.
                toaster.showMessageToast(message.getItemCurrencyShopCloseMessage().getError());
                break;
            case Item_Curr_Shop_Sess_Complete_Message:
                shopHandler.refreshShopDisplay();
                break;
            case Buyer_NPC_Info_Mess:
                shopHandler.showSellingShop(stage, message.getBuyerNpcInfo());
                break;
            case Map_Weather_Cha_Mess:
                mapManager.changeWeather(message.getMapWeatherChangeMessage());
                break;
            case Following_Poke_Update_Mess:
                mapManager.updateFollowingPokemon(message.getFollowingPokeChangeMessage());
                break;
            case NpcMovementAfterSpeechMess:
                // NPC movement after speech and NPC steps both go to npcMessagesHandler.
                npcMessagesHandler.handle(message.getNpcMovementAfterSpeechMessage());
                break;
            case SelectOptionRequestMess:
                // Option and yes/no questions go to speechMessageRequestHandler, which holds the
                // network service and message factory needed to send the answer.
                speechMessageRequestHandler.handle(message.getSelectOptionRequestMessage());
                break;
            case Yes_No_Ques_Mess:
                speechMessageRequestHandler.handle(message.getYesNoQuestionMessage());
                break;
            case Test_Question_Mess:
                // Text question flow: the speech is built from the payload, and the NPC is looked
                // up by id. If the map has no such NPC, the dialog falls back to sprite 1000 and
                // an empty name. Its callback opens an input dialog, and the typed text is sent
                // over TCP together with the NPC id and NPC map id from this message.
                Speech speech = speechManager.getSpeech(message.getTextQuestionMessage(), ourPlayer);
                Optional<NetworkNpcPlayer> npcPlayer = mapManager.getNpcPlayer(message.getTextQuestionMessage().getNpcId());
                new QuestionAnswerDialog(speech, mapManager, stage,
                        npcPlayer.map(NetworkNpcPlayer::getBaseSpriteId).orElse(1000),
                        npcPlayer.map(NetworkNpcPlayer::getUserName).orElse(""),
                        ques -> PBODialog.getInputDialog(LOCALE_SERVICE.get("question_string"), ques, "", LOCALE_SERVICE.get("empty_field"), LOCALE_SERVICE.get("answer_string"), text1 -> networkService.sendTcp(messageFactory.getTextQuestionResponseMessage(text1, message.getTextQuestionMessage().getNpcId(), message.getTextQuestionMessage().getNpcMapId())))
                );
                break;
            case Speech_Mess:
                // Plain speech and exchange-interaction endings both use showBasicStringDialog;
                // only the way the Speech is built differs.
                NetworkProtocol.NetworkMessage.SpeechMessage speechMessage = message.getSpeechMessage();
                Speech speechToShow = speechManager.getSpeech(speechMessage, ourPlayer);
                showBasicStringDialog(speechMessage.getNpcId(), speechToShow);
                break;
            case Exc_Int_End_Mess:
                NetworkProtocol.NetworkMessage.ExchangeQuestionInteractionEndMessage interactionMessage = message.getExchangeQuestionInteractionEndMessage();
                showBasicStringDialog(interactionMessage.getNpcId(), speechManager.getSpeech(interactionMessage, ourPlayer));
                break;
            case Trade_Init_Mess:
                partyPokemonService.removeAllDialogs();
                // Party dialogs are removed before the trade dialog opens; later trade action,
                // commit and result messages update that dialog.
                tradeService.initTradeDialog(message.getTradeInitMessage());
                break;
            case Trade_Action_Resp_Mess:
                tradeService.handleOurActionResponseMessage(message.getTradeActionResponseMessage());
                break;
            case Opp_Trade_Action_Mess:
                tradeService.handleOpponentActionMessage(message.getOpponentTradeActionMessage());
                break;
            case Trade_Ena_Commit_Mess:
                tradeService.handleEnableCommitMessage(message.getTradeEnableCommitMessage());
                break;
            case Trade_Result_Mess:
                tradeService.handleTradeResult(message.getTradeResultMessage());
                break;
            case Trade_Cash_Rec_Mess:
                // The cash, item and Pokémon transfer cases of a trade change only player data
                // through the player manager. The trade dialog is driven by the trade cases above.
                playerManager.handleTradeCashReceiveMessage(message.getTradeCashReceiveMessage());
                break;
            case Cash_Rec_Mess:
                playerManager.handleCashReceiveMessage(message.getCashReceivedMessage());
                break;
            case Trade_Cash_Rem_Mess:
                playerManager.handleTradeCashRemoveMessage(message.getTradeCashRemoveMessage());
                break;
            case Trade_Item_Rec_Mess:
                playerManager.handleTradeItemRecievedMessage(message.getTradeItemReceieveMessage());
                break;
            case Trade_Item_Rem_Mess:
                playerManager.handleTradeItemRemoveMessage(message.getTradeItemRemoveMessage());
                break;
            case Trade_Poke_Rec_Mess:
                playerManager.handleTradePokemonReceivedMessage(message.getTradePokemonReceivedMessage());
                break;
            case Trade_Poke_Rem_Mess:
                playerManager.handleTradePokemonRemoveMessage(message.getTradePokemonRemoveMessage());
                break;
            case LootBoxOpenedRewardMess:
                // The loot box reward is shown by the bag service, which also receives the HUD.
                bagDialogService.handleLootBoxOpenedResponseMessage(message.getLootBoxOpenedRewardMessage(), hudManager);
                break;
            case Item_Qua_Chang_Mess:
                bagDialogService.handleItemQuantityChangeMessage(message.getItemQuantityChangeMessage());
                break;
            case Item_Rec_Mess:
                // After an item arrives, player data is updated and the bag view is refreshed from
                // outside the bag. The shop display is refreshed only when a modern shop dialog
                // currently exists.
                playerManager.handleItemReceivedMessage(message.getItemRecievedMessage());
                bagDialogService.handlePlayerBagUpdateOutside();
                if (shopHandler != null && shopHandler.modernShopDialog != null) {
                    shopHandler.refreshShopDisplay();
                }
                break;
            case DroppedItemReceivedMess:
                // Dropped items update player data and the bag the same way, but never refresh the
                // shop.
                playerManager.handleDroppedItemReceivedMessage(message.getDroppedItemReceivedMessage());
                bagDialogService.handlePlayerBagUpdateOutside();
                break;
            case Honey_App_Succ_Mess:
                // The same localized text is shown in chat and as a toast.
                String honeyMessage = LOCALE_SERVICE.get("honey_apply_success");
                chatDialog.addSystemMessage(honeyMessage);
                toaster.showMessageToast(honeyMessage);
                break;
            case Item_Use_Res_Mess:
                bagDialogService.handleItemUseResponseMessage(message.getItemUseResponseMessage());
                break;
            case Flash_Light_Approved_Mess:
                // Approval marks the flash as attached on our player before the map manager
                // attaches the light to the player.
                ourPlayer.setFlashAttached(true);
                mapManager.attachLightToPlayer();
                bagDialogService.handleItemUseFailure();
                break;
            case Flash_Light_Rejected_Mess:
                // Rejection shows the localized text through the shared notification service and
                // then calls the bag's item-use failure handler.
                String flashLightFailure = LOCALE_SERVICE.get("flash_light_rejected");
                ClientModule.getClientNotificationService().showNotification(flashLightFailure);
                bagDialogService.handleItemUseFailure();
                break;
            case TM_Lea_Req_Res_Mess:
            case Poke_Move_Ava_To_Learn_Mess:
            case Stone_Evo_Req_Res_Mess:
            case Move_Learn_Req_Rej_Mess:
            case Forget_Evolution_Res_Mess:
            case Poke_Evo_Succ_Mess:
            case EvolutionRequestFailureMess:
            case IgnoreLearnableMoveRequestResponseMess:
            case Move_Learn_Req_Acc_Mess:
                // These nine move-learning and evolution results share one entry point. The
                // after-battle handler decides whether to act now or queue the message for later.
                pokemonAfterBattleAndEvolutionMessagesHandler.queueOrHandleMessage(message);
                break;
            case Lev_Up_Mess:
                // Outside a battle the level-up is handled here
                if (!ourPlayer.isBattling()) {
                    pokemonAfterBattleAndEvolutionMessagesHandler.queueOrHandleMessage(message);
                    // Also updates the level shown in an open party Pokémon view. In the battle
                    // branch below, this update is not made here.
                    partyPokemonService.updateUILevelIfOpened(message.getLevelUpMessage());
                }
                // During a battle it is passed on to the battle manager
                else {
                    battleManager.queueMessage(message);
                }
                break;
            case Poss_TM_Poke:
                // With zero eligible Pokémon no dialog opens. The toast names the TM, read from
                // our bag by the payload's item id, and the bag's item-use failure handler runs.
                if (message.getPossibleTMPokemon().getPossiblePokemonIdsCount() > 0) {
                    uiPanel.showTmLearnDialog(message.getPossibleTMPokemon(), ourPlayer);
                } else {
                    toaster.showMessageToast(LOCALE_SERVICE.get("no_poke_to_learn_tm", (ourPlayer.getBag().getItem(message.getPossibleTMPokemon().getItemId()).get()).getReadableName()));
                    bagDialogService.handleItemUseFailure();
                }
                break;
            case Poss_Stone_Evo_Poke:
                // Same structure as the TM case, using the stone's item id and the
                // "no_poke_to_evolve" key.
                if (message.getPossibleStoneEvoPokemon().getPossiblePokemonIdList().size() > 0) {
                    uiPanel.showStoneEvoDialog(message.getPossibleStoneEvoPokemon(), ourPlayer);
                } else {
                    toaster.showMessageToast(LOCALE_SERVICE.get("no_poke_to_evolve", (ourPlayer.getBag().getItem(message.getPossibleStoneEvoPokemon().getItemId()).get()).getReadableName()));
                    bagDialogService.handleItemUseFailure();
                }
                break;
            case ItemDropOnMapResponseMess:
                // Bag contents in player data are updated before the bag view handles the same
                // response.
                playerManager.updateItemInPlayersBag(message.getItemDropOnMapResponseMessage());
                bagDialogService.handleItemDropOnMapResponseMessage(message.getItemDropOnMapResponseMessage());
                break;
            case Hold_Item_Cha_Req_Res_Mess:
                // Three consumers see the hold item change, in this order: player data, the bag
                // view, and the party Pokémon service.
                playerManager.handleHoldItemChangeRequestResponseMessage(message.getHoldItemChangeRequestResponseMessage());
                bagDialogService.handleHoldItemChangeRequestResponseMessage(message.getHoldItemChangeRequestResponseMessage());
                partyPokemonService.refreshHoldItemIfPokemon(message.getHoldItemChangeRequestResponseMessage());
                break;
            case Hold_Item_Rem_Req_Res_Mess:
                partyPokemonService.handleHoldItemRemoveResponseMessage(message.getHoldItemRemovalRequestResponseMessage());
                break;
            case Npc_Trig_Mess:
                // NPC triggers are attached by the map manager on the main stage.
                mapManager.addTriggerOnNpc(message.getNpcMovementTriggerMessage(), stage);
                break;
            case Don_Shop_Ini_Mess:
                // Each init message builds a new DonatorShop that replaces any earlier one, and
                // the opening is recorded with analytics.
                donatorShop = new DonatorShop(message.getDonatorShopInitMessage(), mapManager, ourPlayer, stage);
                gameAnalyticsService.sendDonatorShopOpened();
                break;
            case Donator_Item_Purch_Req_Res_Mess:
                donatorShop.handleItemPurchaseRequestResponseMessage(message.getDonatorItemPurchaseResponseMessage(), stage);
                break;
            case DonatorTokensAwardedViaBoxMess:
                playerManager.handleDonatorTokensAwardedViaBoxMessage(message.getDonatorTokensAwardedViaBoxMessage());
                break;
            case Donator_Token_Rem_Mess:
                // Tokens are removed from player data first. The shop shows the new count only if
                // a shop has been created.
                playerManager.handleDonatorTokenRemovalMessage(message.getDonatorTokensRemovalMessage());
                if (donatorShop != null) {
                    donatorShop.showUpdatedTokens(message.getDonatorTokensRemovalMessage());
                }
                break;
            case Paper_Doll_Gender_Invalid:
                // An invalid paper-doll gender choice also calls the bag's item-use failure
                // handler.
                playerManager.handleInvalidPaperDollSelectionMessage();
                bagDialogService.handleItemUseFailure();
                break;
            case Our_Pp_Doll_Act_Mess:
                // Our paper-doll change is applied to player data and followed by a HUD sprite
                // update. The opponent case below only touches the map.
                playerManager.handlePaperDollActionMessOur(message.getOurPaperDollActionMessage());
                hudManager.playerSpriteUpdated();
                break;
            case Opp_Pp_Doll_Act_Mess:
                mapManager.handlePaperDollActionMessageOpp(message.getOpponentPaperDollActionMessage());
                break;
            case Tutor_Move_Poke_Select_Req_Mess:
                // The move tutor Pokémon picker gets the NPC id from the request, so the later
                // move list request can refer to it.
                uiPanel.showMoveTutorPokemonSelectDialog(ourPlayer, message.getTutorMovePokemonSelectionRequestMessage().getNpcId());
                break;
            case Poss_Tutor_Move_Sel_Req_Mess:
                // An empty move list ends the tutor flow: the dialog flag is cleared and a toast
                // explains why. Otherwise the select dialog gets the moves, NPC id and Pokémon id
                // from the same payload.
                if (message.getPossibleTutorMovesSelectRequestMessage().getMovesList().isEmpty()) {
                    mapManager.dialogShown(false);
                    toaster.showMessageToast(LOCALE_SERVICE.get("no_move_tutor_move"));
                } else {
                    new TutorMoveSelectDialog(message.getPossibleTutorMovesSelectRequestMessage().getMovesList(), message.getPossibleTutorMovesSelectRequestMessage().getNpcId(), message.getPossibleTutorMovesSelectRequestMessage().getPokemonId(), stage, mapManager);
                }
                break;
            case Move_Tutor_Session_Com_Mess:
                // Both outcomes show a toast and clear the dialog flag, so the tutor flow ends
                // here either way.
                if (message.getMoveTutorSessionCompletionMessage().getSuccess()) {
                    toaster.showMessageToast(LOCALE_SERVICE.get("move_tutoring_success"));
                } else {
                    toaster.showMessageToast(LOCALE_SERVICE.get("move_tutoring_server_error"));
                }
                mapManager.dialogShown(false);
                break;
            case Med_Use_Poke_Req_Mess:
                // With no Pokémon to heal, no picker is shown. The bag is re-enabled with updated
                // quantities and a toast explains why.
                if (message.getMedicineUsePokeSelectRequestMessage().getPokemonsList().size() > 0) {
                    uiPanel.showMedicineUsePokeRequestMessage(message.getMedicineUsePokeSelectRequestMessage(), ourPlayer);
                } else {
                    bagDialogService.enableBagDialogAndUpdateQuantitiesIfNeeded();
                    toaster.showMessageToast(LOCALE_SERVICE.get("no_poke_to_heal_in_party"));
                }
                break;
            case NpcPokemonExchangeSelectRequestMess:
                // The picker for giving a Pokémon to an NPC is shown by the UI panel with our
                // player.
                uiPanel.showPokemonSelectDialogForGivingToNpc(message.getNpcPokemonExchangeSelectRequestMessage(), ourPlayer);
                break;
            case Bag_Item_Usa_Hp_Rest_Mess:
                // The outside-battle HP restore, revive and status removal cases each apply the
                // effect to player data, then re-enable the bag with updated quantities.
                playerManager.handleBagItemUsageHpRestoreMessage(message.getBagItemUsageHpRestorMessage());
                bagDialogService.enableBagDialogAndUpdateQuantitiesIfNeeded();
                break;
            case Bag_Item_Out_Batt_Revive_Mess:
                playerManager.handleBagItemPokemonRevivalMessage(message.getBagItemOutsideBattleReviveMessage());
                bagDialogService.enableBagDialogAndUpdateQuantitiesIfNeeded();
                break;
            case Bag_Item_Out_Batt_Status_Rem_Mess:
                playerManager.handleBagItemPokemonStatusRemovalMessage(message.getBagItemUseOutsideBattleStatusRemoveMessage());
                bagDialogService.enableBagDialogAndUpdateQuantitiesIfNeeded();
                break;
            case Travel_Detail_Mess:
                // With at least one destination, any earlier travel dialog fades out before the
                // field is replaced, so only the newest dialog is tracked. The window returned by
                // fadeIn is what gets added to the stage.
                if (message.getTravelDetailsMessage().getPossibleTravelsCount() > 0) {
                    if (this.teleportRequestDialog != null) {
                        teleportRequestDialog.fadeOut();
                    }
                    this.teleportRequestDialog = new TeleportRequestDialog(message.getTravelDetailsMessage(), ourPlayer, mapManager, stage);
                    stage.addActor(teleportRequestDialog.fadeIn());
                } else {
                    // With no destinations, a toast says more badges are needed and the dialog
                    // flag is cleared.
                    toaster.showMessageToast(LOCALE_SERVICE.get("not_enough_badges_to_travel"));
                    mapManager.dialogShown(false);
                }
                break;
            case Travel_Req_Res_Mess:
                // The travel result updates player data, fades out the tracked dialog if there is
                // one, clears the dialog flag and refreshes the money display.
                playerManager.handleTravelRequestResponseMessage(message.getTravelRequestResponseMessage());
                if (teleportRequestDialog != null) {
                    teleportRequestDialog.fadeOut();
                }
                mapManager.dialogShown(false);
                hudManager.moneyUpdated();
                break;
            case Hide_Dialog_Mess:
                // The dialog flag is kept while a modern shop dialog exists and reports itself as
                // a shop dialog. In every other case it is cleared.
                if (!(shopHandler.modernShopDialog != null && shopHandler.modernShopDialog.isShopDialog())) {
                    mapManager.dialogShown(false);
                }
                break;
            case Cash_Rem_Mess:
                playerManager.handleCashRemoveMessage(message.getCashRemovalMessage());
                // Cash removal also refreshes the shop with the updated cash amount from the
                // payload.
                shopHandler.updateShopAfterPurchase(message.getCashRemovalMessage().getUpdatedCash());
                break;
            case ExperienceBoostUpdateMess:
                // The server-side experience boost init, update and removal are shown by the
                // top-right panel.
                hudManager.getTopRightPanel().handleServerSidedExpBoostUpdateMessage(message.getExperienceBoostUpdateMessage());
                break;
            case ExpBoostInitMess:
                hudManager.getTopRightPanel().handleServerSidedExperienceBoostInitMessage(message.getExperienceBoostInitMessage());
                break;
            case ExperienceBoostRemoveMess:
                hudManager.getTopRightPanel().handleServerSidedExpBoostRemoveMessage(message.getExperienceBoostRemoveMessage());
                break;
            case Bag_Item_Out_Batt_Pp_Restore_Move_Slot_Req_Mess:
                // PP restore first asks for a move slot through the UI panel; the restore result
                // is then handled by uiBagItemUseResponseHandler.
                uiPanel.showPpMoveSelectDialog(ourPlayer, message.getBagItemPpRestorePokeMoveSlotRequestMessage());
                break;
            case Bag_Item_Out_Batt_Pp_Restore_Mess:
                uiBagItemUseResponseHandler.handlePpRestoreResponseMessage(message.getBagItemOutsideBattlePpRestoreMessage());
                break;
            case User_System_Check_Req_Mess:
                // System check requests go to ModTools from ClientModule.
                modTools.handleSystemCheckMessage(message.getUserSystemCheckRequestMessage());
                break;
            case Relation_Data_Mess:
                // All friend and block cases go to the UI panel. Success notices carry no payload.
                uiPanel.handleFriendDetailMessage(message.getRelationshipDataMessage());
                break;
            case Friend_Action_Failure_Mess:
                uiPanel.handleFriendActionFailureMessage(message.getFriendActionFailureMessage());
                break;
            case Friend_Req_Sent_Succ_Mess:
                uiPanel.handleFriendRequestSentSuccessFullyMessage();
                break;
            case Friend_Succ_Removed_Mess:
                uiPanel.handleFriendSuccessfullyRemovedMessage();
                break;
            case Inc_Friend_Request_Mess:
                uiPanel.handleIncomingFriendRequestMessage(message.getFriendRequestMessage());
                break;
            case Pending_Friend_Request_Response_Mess:
                uiPanel.handlePendingFriendRequestResponseMessage(message.getFriendRequestResponseProcessingMessage());
                break;
            case Player_Blocked_Succ_Mess:
                uiPanel.handlePlayerSuccessfullyBlockedMessage();
                break;
            case Player_UnBlocked_Succ_Mess:
                uiPanel.handlePlayerSuccessfullyUnBlockedMessage();
                break;
            case PlayerMountAttachedMess:
                // Attaching or removing our mount is followed by a HUD sprite update. The enemy
                // mount cases below touch only the map.
                mapManager.attachMountToOurPlayer(message.getPlayerMountAssignedMessage());
                hudManager.playerSpriteUpdated();
                break;
            case PlayerMountRemovedMess:
                mapManager.removeMountFromOurPlayer(message.getPlayerMountRemovedMessage());
                hudManager.playerSpriteUpdated();
                break;
            case Enemy_Mount_Add_Mess:
                mapManager.handleEnemyMountAttachedMessage(message.getEnemyMountAddMessage());
                break;
            case Enemy_Mound_Removed_Mess:
                mapManager.handleEnemyMountRemovedMessage(message.getEnemyMountRemovedMessage());
                break;
            case Crew_Wars_Start_Mess:
                // A crew wars start updates the crew UI, then shows the HUD icon using the end
                // time in milliseconds. The end case updates the crew UI and removes the icon.
                uiPanel.getCrewUIManager().handleCrewWarsStartMessage(message.getCrewWarsStartMessage());
                hudManager.showCrewWarsIcon(message.getCrewWarsStartMessage().getEndTimeMillis());
                break;
            case Crew_Wars_End_Mess:
                uiPanel.getCrewUIManager().handleCrewWarsEndMessage(message.getCrewWarsEndMessage());
                hudManager.removeCrewWarsIcon();
                break;
            case CrewWarsBaseCapturedMess:
                uiPanel.getCrewUIManager().handleCrewWarsBaseCapturedMessage(message.getCrewWarsBaseCapturedMessage());
                break;
            case BaseCaptureHardModeBossUpdateMess:
                uiPanel.getCrewUIManager().handleCrewWarsHardPointBaseChangedMessage(message.getBaseCaptureHardModeBossUpdateMessage());
                break;
            case CrewWarsPointAddedMess:
                uiPanel.getCrewUIManager().handleCrewWarsPointAddedMessage(message.getCrewWarsPointAddedMessage());
                break;
            case Map_Spawn_Info_Response_Mess:
                // The world map is shown with the spawn info and the active swarm map held by the
                // SwarmData singleton.
                worldMapService.showWorldMap(message.getMapSpawnInfoMessage(), SwarmDialog.SwarmData.INSTANCE.getActiveSwarmMap());
                break;
            case AllSeenAndCaughtPokemonMess:
                // Seen and caught Pokémon data goes to the world map service.
                worldMapService.handleAllSeenPokemonMessage(message.getAllSeenPokemonMessage());
                break;
            case NewSeenPokemonMess:
                worldMapService.handleNewSeenPokemonMessage(message.getNewSeenPokemonMessage());
                break;
            case NewCaughtPokemonMess:
                worldMapService.handleNewCaughtPokemon(message.getNewCaughtPokemonMessage());
                break;
            case NewChatChannelMess:
                // Channel creation, deletion, membership, admin, kick and mute events go to the
                // chat service. Plain chat lines go to the chat dialog.
                chatService.addNewChatChannel(message.getNewChatChannelMessage());
                break;
            case ChatChannelDeletedMess:
                chatService.deleteChannel(message.getChatChannelDeletedMessage());
                break;
            case ChatItemBroadcastMess:
                chatDialog.showMessage(message.getChatItemBroadcastMessage());
                break;
            case ChatPokemonBroadcastMess:
                chatDialog.showMessage(message.getChatPokemonBroadcastMessage());
                break;
            case ChatShinyTrackerBroadcastMess:
                chatDialog.showMessage(message.getChatShinyTrackerBroadcastMessage());
                break;
            case ChatPrivateMess:
                chatDialog.showMessage(message.getChatPrivateMessage());
                break;
            case ChatActionSuccessMess:
                chatService.handleChatActionSuccessMessage(message.getChatActionSuccessMessage());
                break;
            case ChatChannelActionFailureMess:
                chatService.handleChannelActionFailureMessage(message.getChatChannelActionFailureMessage());
                break;
            case ChatSystemActionSuccessMess:
                chatService.handleChatSystemActionSuccessMessage(message.getChatSystemActionSuccessMessage());
                break;
            case ChatSystemActionFailureMess:
                chatService.handleChatSystemActionFailureMessage(message.getChatSystemActionFailureMessage());
                break;
            case ChannelMemberActionedMess:
                chatService.handleChannelMemberActionedMessage(message.getChannelMemberActionedMessage());
                break;
            case ChannelAdminChangeMess:
                chatService.handleChannelAdminChangedMessage(message.getChannelAdminChangeMessage());
                break;
            case ChatChannelKickedMess:
                chatService.handleKickedFromChannelMessage(message.getChatChannelKickedMessage());
                break;
            case MutedMess:
                chatService.handleMutedInChannelMessage(message.getMutedMessage());
                break;
            case UnmutedMess:
                chatService.handleUnMutedInChannelMessage(message.getUnMutedMessage());
                break;
            case PokemonCaughtChatDetailsMess:
                chatDialog.addPokemonCaughtSystemMessage(message.getPokemonCaughtChatDetailsMessage());
                break;
            case SystemChatMess:
                // When the payload has a colour code, it is parsed with libGDX's Color.valueOf,
                // which reads a hex string. Otherwise the one-argument overload is used.
                if (message.getSystemChatMessage().hasColorCode()) {
                    chatDialog.addSystemMessage(message.getSystemChatMessage().getMessage(), Color.valueOf(message.getSystemChatMessage().getColorCode()));
                } else {
                    chatDialog.addSystemMessage(message.getSystemChatMessage().getMessage());
                }
                break;
            case MutedInSystemChannelMess:
                chatService.handleOpponentMutedInSystemChannelMessage(message.getMutedInSystemChannelMessage());
                break;
            case UnMutedInSystemChannelMess:
                chatService.handleOpponentUnMutedInSystemChannelMessage(message.getUnMutedInSystemChannelMessage());
                break;
            case JoinedChannelDataMess:
                chatService.handleJoinedChannelDataResponseMessage(message.getJoinedChannelDataMessage());
                break;
            case NonJoinedChannelDataMess:
                chatService.handleNonJoinedChannelDataResponseMessage(message.getNonJoinedChannelDataMessage());
                break;
            case TrainerCardRequestResponseV2Mess:
                // The trainer card response is shown on the main stage with our player.
                trainerCardService.showTrainerCard(stage, message.getTrainerCardRequestResponseMessageV2(), ourPlayer);
                break;
            case JournalUpdateRequestResponseMess:
                trainerCardService.handleTrainerCardUpdateResponseMessage(message.getJournalUpdateRequestResponseMessage());
                break;
            case LeaderBoardDataRequestResponseMess:
                // Achievement, title and leaderboard responses go to the achievement service. The
                // title cases also receive our player.
                achievementService.handleLeaderBoardDataRequestResponseMessage(message.getLeaderBoardRequestResponseMessage());
                break;
            case TitleRewardMess:
                achievementService.handleTitleRewardMessage(ourPlayer, message.getTitleRewardMessage());
                break;
            case TitleIdApplyResponseMes:
                achievementService.handleTitleApplyResponseMessage(ourPlayer, message.getTitleIdApplyResponseMessage());
                break;
            case OpponentTitleUpdateMess:
                achievementService.handleOpponentTitleUpdateMessage(message.getOpponentTitleUpdateMessage());
                break;
            case Achievement_Unlocked_Mess:
                achievementService.handleAchievementUnlockedMessage(message.getAchievementUnlockedMessage(), ourPlayer);
                break;
            case StarterSelectionReqMess:
                selectStarterService.handleStarterSelectionRequestMessage(stage, message.getStarterSelectionReqMessage());
                break;
            case StarterReceivedMess:
                // The first starter is added only when the payload contains one. The starter
                // dialog is closed either way.
                if (message.getStarterReceivedMessage().hasMessage()) {
                    playerManager.addFirstStarter(message.getStarterReceivedMessage().getMessage());
                }
                selectStarterService.closeDialog();
                break;
            case NpcStepMess:
                npcMessagesHandler.handleStep(message.getNpcStepMessage());
                break;
            case CanUsePokedexMess:
                // The flag is stored on our player, then the HUD is told that Pokédex access
                // changed.
                ourPlayer.setCanUsePokedex(message.getCanUsePokedexMessage().getCanUse());
                hudManager.handlePlayerPokedexDataChanged();
                break;
            case HMUseResponseMess:
                // The HM use response is applied by the map manager.
                mapManager.handleHmUseMessage(message.getHMUseResponseMessage());
                break;
            case UnAssignedEvRefreshResponseMess:
                // EVs are refreshed in player data, then the party Pokémon dialog is opened for
                // the Pokémon id in the payload.
                playerManager.refreshUnAssignedEvs(message.getUnassignedEVAndHappinessRefreshResponseMessage());
                partyPokemonService.showPartyPokemonDialog(message.getUnassignedEVAndHappinessRefreshResponseMessage().getPokemonId());
                break;
            case UnAssignedEVAssignRequestResponseMess:
                partyPokemonService.handleEvAssignRequestResponseMessage(message.getUnAssignedEVAssignRequestResponseMessage());
                break;
            case SurfChangeRequestResponseMess:
                // A surf change also affects our sprite. The player manager gets both stages and
                // the camera, and the HUD sprite update follows.
                playerManager.handleSurfChangeRequestMessage(message.getSurfChangeRequestResponseMessage(), stage, secondaryStage, gameCamera);
                hudManager.playerSpriteUpdated();
                break;
            case UpdateSurfingOnOpponentMess:
                mapManager.handleUpdateSurfOnOpponentMessage(message.getUpdateSurfingOnOpponentMessage());
                break;
            case EnemyOverBridgeMess:
                // Bridge layer changes for other players are set by player id only.
                mapManager.setOpponentOverBridge(message.getEnemyOverBridgeMessage().getId());
                break;
            case EnemyUnderBridgeMess:
                mapManager.setOpponentUnderBridge(message.getEnemyUnderBridgeMessage().getId());
                break;
            case OutsideBattleMoveUseResMess:
                // Outside-battle move use, protein EV, PP upgrade and IV results go to the party
                // Pokémon service.
                partyPokemonService.handleOutsideBattleMoveUseFailureMessage();
                break;
            case ProteinUseEVUpdateMess:
                partyPokemonService.handleProteinEvUpdateMessage(message.getProteinUseEVUpdateMessage());
                break;
            case ItemUseViaUIFailureResponseMess:
                uiBagItemUseResponseHandler.handleItemUseFailureMessage(message.getItemUseViaUIFailureResponseMessage());
                break;
            case BagItemSilentlyRemoveMess:
                playerManager.handleBagItemSilentlyRemovedMessage(message.getBagItemSilentlyRemoveMessage());
                break;
            case PokemonPPUpgradeMess:
                partyPokemonService.handlePpUpgradeMessage(message.getPokemonPPUpgradeMessage());
                break;
            case EvolutionPossibleMess:
                // Handle trade-based evolutions
                if (message.getEvolutionPossibleMessage().getIsTradeEvolution()) {
                    // A trade evolution takes this branch even during a battle, because the trade
                    // check comes before the battle check.
                    pokemonAfterBattleAndEvolutionMessagesHandler.queueOrHandleMessage(message);
                }
                // Handle evolutions outside a battle
                else if (!ourPlayer.isBattling()) {
                    pokemonAfterBattleAndEvolutionMessagesHandler.queueOrHandleMessage(message);
                }
                // During a battle pass it on to the battle manager
                else {
                    battleManager.queueMessage(message);
                }
                break;
            case TradeEvolutionHoldItemRemovedMess:
                playerManager.removeHoldItemDuringTrade(message.getTradeEvolutionHoldItemRemoveMessage());
                break;
            case PaperdollUpdateResponseMess:
                // The bulk paper-doll update for our player also refreshes the HUD sprite. The
                // opponent version reuses the map manager's paper-doll handler.
                trainerCardService.handlePaperDollUpdateResponseMessage(message.getPaperdollUpdateResponseMessage(), ourPlayer);
                break;
            case BulkPaperDollUpdateMessOur:
                trainerCardService.handleBulkPaperDollUpdateMessage(message.getBulkPaperDollUpdateMessageOur(), ourPlayer);
                hudManager.playerSpriteUpdated();
                break;
            case BulkPaperDollUpdateMessOpp:
                mapManager.handlePaperDollActionMessageOpp(message.getBulkPaperDollUpdateMessageOpp());
                break;
            case FishingTestMess:
                // Fishing test results, spot errors, level-ups and repair notices go to
                // fishingService, like the V2 fishing cases.
                fishingService.handleFishResponseMessage(message.getFishingTestMessage());
                break;
            case InvalidFishingSpot:
                fishingService.handleInvalidFishingSpotMessage();
                break;
            case NoRodAttached:
                fishingService.handleNoRodAttachedMessage();
                break;
            case FishingTestAckMess:
                fishingService.handleFishingTestPassAckMessage();
                break;
            case FishingLevelUpMess:
                fishingService.handleFishingLevelUpMessage(message.getFishingLevelUpMessage());
                break;
            case FishingRodNeedsRepairMess:
                fishingService.handleFishingRodNeedsRepairMessage();
                break;
            case ItemBombJackpotResultMess:
                // Item bomb, server donation and roaming notices go to the additional
                // notifications handler built in the constructor.
                additionalNotificationsMessageHandler.handle(message.getItemBombJackpotResultMessage());
                break;
            case DonationToServerTypeItemOpenMess:
                additionalNotificationsMessageHandler.handle(message.getDonationToServerTypeItemOpenMessage());
                break;
            case ItemBomItemRandomisedOnVariousCellsMess:
                additionalNotificationsMessageHandler.showItemBombRandomisedOnVariousCellsMessage();
                break;
            case CompetitionMaxBugsCaught:
                competitionUIService.handleMaxBugsCaughtInThisCompetitionMessage();
                break;
            case FishingCompetitionLeaderboardUpdateMess:
                competitionUIService.handle(message.getFishingCompetitionLeaderboardUpdateMessage());
                break;
            case FishingCompetitionCaughtFishWeightMess:
                competitionUIService.handle(message.getFishingCompetitionCaughtFishWeightMessage());
                break;
            case FishingCompetitionStartedMess:
                // Competition start and end messages update the activity line before the
                // competition UI call. Leaderboard, score and rank updates only touch the
                // competition UI.
                activityStateUpdateCallback.accept("Catching fishes in Fishing competition.");
                competitionUIService.handle(message.getFishingCompetitionStartedMessage());
                break;
            case FishingCompetitionOverMess:
                setbackToDefaultActivity();
                competitionUIService.handle(message.getFishingCompetitionOverMessage());
                break;
            case FishingRankUpdateMess:
                competitionUIService.handle(message.getFishingRankUpdateMessage());
                break;
            case BugCompetitionLeaderboardUpdateMess:
                competitionUIService.handle(message.getBugCompetitionLeaderboardUpdateMessage());
                break;
            case BugCompetitionCaughtBugScoreMess:
                competitionUIService.handle(message.getBugCompetitionCaughtBugPointsMessage());
                break;
            case BugCompetitionStartedMess:
                activityStateUpdateCallback.accept("Catching bugs in Bug competition.");
                competitionUIService.handle(message.getBugCompetitionStartedMessage());
                break;
            case BugCompetitionOverMess:
                setbackToDefaultActivity();
                competitionUIService.handle(message.getBugCompetitionOverMessage());
                break;
            case BugCompetitionRankUpdateMess:
                competitionUIService.handle(message.getBugCompetitionRankUpdateMessage());
                break;
            case FishingSkillResponseMess:
                // The fishing skill button from the top-right panel is passed in together with the
                // response.
                fishingService.handleFishingSkillResponseMessage(message.getFishingSkillMessage(), hudManager.getTopRightPanel().getFishingSkillButton());
                break;
            case FishingSkillRequestFailureMess:
                fishingService.handleFishingSkillRequestFailure();
                break;
            case GamePassExpirationNotificationMess:
                // The game pass expiration, init, reset, reward, apply and level-up messages go to
                // gamePassDialogService.
                gamePassDialogService.showGamePassExpirationNotificationMessage();
                break;
            case GamePassInitResponseMess:
                gamePassDialogService.handleBlazePassRequestResponseMessage(message.getGamePassInitResponseMessage());
                break;
            case GamePassResetResponseMess:
                gamePassDialogService.handleGamePassResetResponseMessage(message.getGamePassResetResponseMessage());
                break;
            case GamePassRewardClaimResponseMess:
                gamePassDialogService.handle(message.getGamePassClaimResponseMessage());
                break;
            case GamePassAppliedMess:
                gamePassDialogService.handle(message.getGamePassAppliedMessage());
                break;
            case GamePassLevelUpMess:
                gamePassDialogService.handle(message.getGamePassLevelUpMessage());
                break;
            case CrewLogoUpdateForOtherPlayersMess:
                // Crew logos of other players and emotes over players are updated by the map
                // manager.
                mapManager.updateCrewLogo(message.getCrewLogoUpdateForOtherPlayersMessage());
                break;
            case AddEmoteOverPlayerMess:
                mapManager.handleAddEmoteOverPlayerMessage(message.getAddEmoteOverPlayerMessage());
                break;
            case EVResetMess:
                playerManager.handleEVResetMessage(message.getEVResetMessage());
                break;
            case SwarmActiveMess:
                // Swarm and lure state changes go to the HUD manager.
                hudManager.handleSwarmActiveMessage(message.getSwarmActiveMessage());
                break;
            case SwarmResetMess:
                hudManager.handleSwarmResetMessage(message.getSwarmResetMessage());
                break;
            case SwarmOverMess:
                hudManager.handleSwarmOverMessage(message.getSwarmOverMessage());
                break;
            case LureActiveMess:
                hudManager.handleLureActiveMessage(message.getLureActiveMessage());
                break;
            case LureInactiveMess:
                hudManager.handleLureInactiveMessage(message.getLureInactiveMessage());
                break;
            case MoodPackUnlockMess:
                playerManager.handleMoodUnlockSuccessMessage(message.getMoodPackUnlockMessage());
                break;
            case RepelEffectAppliedMess:
                // Repel and radar icons are changed on the HUD before player data. The consumed
                // and effect-over radar cases both remove the same icon.
                hudManager.addRepelIcon();
                playerManager.handleRepelEffectAppliedMessage(message.getRepelEffectAppliedMessage());
                break;
            case RepelEffectWoreOffMess:
                hudManager.removeRepelIcon();
                playerManager.handleRepelEffectWoreOffMessage();
                break;
            case ReverseRepelAlliedMess:
                hudManager.addBlazeRadarIcon();
                playerManager.handleReverseRepelAppliedMessage(message.getReverseRepelAppliedMessage());
                break;
            case ReverseRepelConsumedMess:
                hudManager.removeBlazeRadarIcon();
                playerManager.handleReverseRepelConsumedMessage();
                break;
            case ReverseRepelEffectOverMess:
                hudManager.removeBlazeRadarIcon();
                playerManager.handleReverseRepelEffectOverMessage();
                break;
            case ReverseRepelSpawnsLeftInfoMess:
                playerManager.handleReverseRepelSpawnsLeftInfoMessage(message.getReverseRepelSpawnsLeftInfoMessage());
                break;
            case ManualCaptchaTriggerMess:
                // The captcha is triggered on the main stage with the moderator id from the
                // payload.
                playerManager.triggerManualCaptcha(stage, message.getManualCaptchaTriggerMessage().getModeratorId());
                break;
            case CrewWarsStatsResponseMess:
                hudManager.handleCrewWarsStatsResponseMessage(message.getCrewWarsStatsResponseMessage());
                break;
            case WildPokemonEncounterAnnounceMess:
                chatDialog.showPokemonAnnouncementMessage(message.getWildPokemonEncounterAnnounceMessage());
                break;
            case WildPokemonEncounterResultAnnounceMess:
                chatDialog.showWildPokemonEncounterResultMessage(message.getWildPokemonEncounterResultAnnounceMessage());
                break;
            case CannotPMUserBlockMess:
            case CannotPMUserOfflineMess:
                // Both reasons go to one chat dialog call, which receives the message type to tell
                // them apart.
                chatDialog.handleWhisperNotPossible(message.getType());
                break;
            case PBOMembershipActiveDurationMess:
                // The membership flag on our player is set first. The HUD gets the duration
                // payload when membership is active and null when it is inactive.
                ourPlayer.setPboMembershipApplied(true);
                hudManager.handlePBOMembershipChanged(message.getPBOMembershipActiveDurationMessage());
                break;
            case PBOMembershipInactiveMess:
                ourPlayer.setPboMembershipApplied(false);
                hudManager.handlePBOMembershipChanged(null);
                break;
            case VSSeekerViewResponseMess:
                // VS Seeker, luck protection, swarm trigger and quest cases update the top-right
                // panel.
                hudManager.getTopRightPanel().handleVSSeekerViewResponseMessage(message.getAvailableVSSeekerResponseMessage());
                break;
            case CurrentLuckProtectionDataResponseMess:
                hudManager.getTopRightPanel().handleCurrentLuckProtectionDataResponseMessage(message.getCurrentLuckProtectionDataResponseMessage());
                break;
            case DynamaxLeaderboardUpdateMess:
                dynamaxInvasionMessageHandler.handle(message.getDynamaxLeaderboardUpdateMessage(), hudManager);
                break;
            case DynamaxInvasionNotRunningMess:
                dynamaxInvasionMessageHandler.showInvasionOverNotification();
                break;
            case VsSeekerActivateSuccessMess:
                hudManager.getTopRightPanel().handleVsSeekerActivatedSuccessMessage();
                break;
            case VsSeekerLevelUpMess:
                hudManager.getTopRightPanel().handleVsSeekerLevelUpMessage(message.getVsSeekerLevelUpMessage());
                break;
            case VsSeekerNotReadyMess:
                hudManager.getTopRightPanel().handleVsSeekerNotReadyMessage();
                break;
            case ManualSwarmTriggerMess:
                hudManager.getTopRightPanel().handleManualSwarmTriggerMessage(message.getManualSwarmTriggerMessage());
                break;
            case SwarmFlutePokemonSelectRequestMess:
                // The dialog is created with the bag service and not stored, so from here on the
                // dialog handles the request.
                new SwarmSelectRequestDialog(bagDialogService);
                break;
            case DailyActivityCompletedMess:
                dailyActivityUIService.handle(message.getDailyActivityCompletedMessage());
                break;
            case DailyActivityDetailsResponseMess:
                // Routing depends on UI state. When the trainer challenges dialog is open, the
                // panel refreshes it; otherwise the daily activity service handles the details.
                if (hudManager.getTopRightPanel().isTrainerChallengesDialogOpen()) {
                    hudManager.getTopRightPanel().handleDailyActivityDetailsResponseMessage(message.getDailyActivityDetailsResponseMessage());
                } else {
                    dailyActivityUIService.handle(message.getDailyActivityDetailsResponseMessage());
                }
                break;
            case PlayerTradeLogMess:
                // Each moderator log case uses the handle overload of moderatorCommandsUIService
                // chosen by its payload type.
                moderatorCommandsUIService.handle(message.getPlayerTradeLogMessage());
                break;
            case PreviousPlayerCrewMess:
                moderatorCommandsUIService.handle(message.getPreviousPlayerCrewsResponseMessage());
                break;
            case PlayerTradeHouseLogHistoryMess:
                moderatorCommandsUIService.handle(message.getTradeHouseHistoryReponseMessage());
                break;
            case PlayerDropLogMess:
                moderatorCommandsUIService.handle(message.getPlayerDroppedItemPickupLog());
                break;
            case CrewStorageLogsForModeratorMess:
                moderatorCommandsUIService.handle(message.getCrewStorageLogsForModeratorMessage());
                break;
            case PlayerBattleResultLogMess:
                moderatorCommandsUIService.handle(message.getPlayerBattleResultLogMessage());
                break;
            case BattleClauseFailureNotificationMess:
                playerManager.handleBattleClauseFailureNotificationMessage(message.getBattleClauseFailureNotificationMessage());
                break;
            case IVResetRequestOptionsResponseMess:
                // IV reset options and decision acknowledgements go to ivResetUIService, built in
                // the constructor with the map manager and stage.
                ivResetUIService.handleIVResetPossibleIVsAcceptRejectMessage(message.getIVResetRequestOptionsResponseMessage());
                break;
            case IVResetRequestOptionsDecisionAckMess:
                ivResetUIService.handleIVResetRequestOptionsDecisionAckMess(message.getIVResetRequestOptionsDecisionAckMessage());
                break;
            case DonationSuccessThanksMess:
                // One localized string with the gem count becomes both a toast and a gold chat
                // line, and the payload is also logged for analytics.
                String s = LocaleService.COMMON.get("donator_gems_thank", message.getDonationSuccessThanksMessage().getGemsReceived());
                ClientModule.getClientNotificationService().showToast(s);
                ClientModule.getClientNotificationService().showChatNotification(s, Color.GOLD);
                gameAnalyticsService.logDonationSuccess(message.getDonationSuccessThanksMessage());
                break;
            case IVItemUseResponseMess:
                partyPokemonService.handleIvUpdateMessage(message.getIVItemUseResponseMessage());
                break;
            case IVRandomizerIncrementedMess:
                partyPokemonService.handleIvRandomizerIncrementedMessage(message.getIVRandomizerIncrementedMessage());
                break;
            case PokemonResetResponseMess:
                partyPokemonService.handlePokemonResetResponseMessage(message.getPokemonResetResponseMessage(), partyHudPanel);
                break;
            case PokemonSkillUpgradeResponseMess:
                partyPokemonService.handlePokemonSkillUpgradeResponseMessage(message.getPokemonSkillUpgradeResponseMessage());
                break;
            case GamePassInitDataMess:
                // The game pass button is enabled before the pass data is loaded into the game
                // pass service.
                hudManager.getTopRightPanel().enableGamePassButton();
                gamePassDialogService.initBlazePassData(message.getGamePassInitDataMessage());
                break;
            case EventTimeTrackingUpdateDataMess:
                // Event tracking data is stored on the EventsDialogData singleton rather than on
                // any field of this class.
                EventsDialog.EventsDialogData.INSTANCE.handle(message.getEventTimeTrackingUpdateDataMessage());
                break;
            case AllEventTrackingDataMess:
                EventsDialog.EventsDialogData.INSTANCE.handle(message.getAllEventTrackingDataMessage());
                break;
            case RoamingPokemonSpawnAreaChangeNotificationMess:
                additionalNotificationsMessageHandler.handle(message.getRoamingPokemonSpawnAreaChangeNotificationMessage());
                break;
            case RoamingPokemonViewResponseMess:
                hudManager.getTopRightPanel().handleRoamingPokemonViewResponseMessage(message.getRoamingPokemonViewResponseMessage());
                break;
            case URLuckProtectionActivatedMess:
            case URLuckProtectionOverMess:
            case LegendaryLuckProtectionOverMess:
            case LegendaryLuckProtectionActivatedMess:
                // Four luck protection types share one handler, which receives the type to know
                // which one fired.
                additionalNotificationsMessageHandler.handleForLuckProtection(message.getType());
                break;
            case BattleTowerLeaderboardUiRemoveMess:
                // Battle Tower leaderboard button changes and the leaderboard view go through the
                // HUD manager.
                hudManager.removeBattleTowerLeaderboardButton();
                break;
            case BattleTowerLeaderboardUiAddMess:
                hudManager.addBattleTowerLeaderboardButton();
                break;
            case BattleTowerLeaderboardUIRequestResponseMess:
                hudManager.showBattleTowerLeaderboard(message.getBattleTowerLeaderboardUIRequestResponseMessage());
                break;
            case LadderInitMess:
                // Ladder init, history, rewards and PvP team cases go to the ranked battle
                // service.
                rankedBattleService.setLadderInitData(message.getLadderInitMessage());
                break;
            case BattleHistoryResponseMess:
                rankedBattleService.handleBattleHistoryResponseMessage(message.getBattleHistoryResponseMessage());
                break;
            case RankedRewardLadderPointsAwardedMess:
                rankedBattleService.handleRankedRewardLadderPointsAwardedMessage(message.getRankedRewardLadderPointsAwardedMessage());
                break;
            case RankedRewardLadderItemReceivedMess:
                rankedBattleService.handleRankedRewardLadderItemReceivedMessage(message.getRankedRewardLadderItemReceivedMessage());
                break;
            case LadderRewardDataResponseMess:
                rankedBattleService.handleLadderRewardDataResponseMessage(message.getLadderRewardDataResponseMessage());
                break;
            case PlayerTrackableQuestInitMess:
                hudManager.getTopRightPanel().handlePlayerTrackableQuestInitMessage(message.getPlayerTrackableQuestInitMessage());
                break;
            case PlayerTrackableQuestAddMess:
                hudManager.getTopRightPanel().handlePlayerTrackableQuestAddMessage(message.getPlayerTrackableQuestAddMessage());
                break;
            case PlayerTrackableQuestRemoveMess:
                hudManager.getTopRightPanel().handlePlayerTrackableQuestRemoveMessage(message.getPlayerTrackableQuestRemoveMessage());
                break;
            case CasinoInitMess:
                // Casino init needs the stage, our player and the HUD. The outcome case refreshes
                // the HUD money display after the casino UI.
                casinoService.handleCasinoInitMessage(message.getCasinoInitMessage(), stage, ourPlayer, hudManager);
                break;
            case CasinoOutcomeMess:
                casinoService.handleCasinoOutcomeMessage(message.getCasinoOutcomeMessage());
                hudManager.moneyUpdated();
                break;
            case MoveBankViaLearnUpdateActionResponseMess:
                // Move bank updates made through learning go to the after-battle handler. Move
                // bank updates made from the party view go to the party Pokémon service.
                pokemonAfterBattleAndEvolutionMessagesHandler.handleMoveBankViaLearnUpdateActionResponseMessage(message.getMoveBankViaLearnUpdateActionResponseMessage());
                break;
            case PokemonMoveUpdateViaMoveBankResponseMess:
                partyPokemonService.handlePokemonMoveUpdateViaMoveBankResponseMessage(message.getPokemonMoveUpdateViaMoveBankResponseMessage());
                break;
            case GymVictoryMess:
                // Gym results are only passed to the analytics service.
                gameAnalyticsService.handleGymVictoryMessage(message.getGymVictoryMessage());
                break;
            case GymLossMess:
                gameAnalyticsService.handleGymFailMessage(message.getGymFailMessage());
                break;
            case FullPartyUpdateMess:
                playerManager.handleFullPartyUpdateMessage(message.getFullPartyUpdateMessage());
                break;
            case AllInGameCurrencyShopItemDataMess:
                // Shop item data is stored on the ItemFinderData singleton.
                HelpDialog.ItemFinderData.INSTANCE.updateInGameCurrencyShopItemDataMessage(message.getAllInGameCurrencyShopItemDataMessage());
                break;
            case ShinyTrackerApplyMess:
                // Shiny tracker, shiny charm, event charm and timed treasure map cases all go to
                // the HUD manager.
                hudManager.handleShinyTrackerAppliedMessage();
                break;
            case ShinyTrackerConsumedMess:
                hudManager.handleShinyTrackerConsumedMessage();
                break;
            case ShinyTrackerPokemonSetMess:
                hudManager.handleShinyTrackerPokemonSetMessage(message.getShinyTrackerPokemonSetMessage());
                break;
            case ShinyCharmApplyMess:
                hudManager.handleShinyCharmAppliedMessage(message.getShinyCharmApplyMessage());
                break;
            case ShinyCharmOverMess:
                hudManager.handleShinyCharmOverMessage();
                break;
            case ShinyCharmInProgressMess:
                hudManager.handleShinyCharmInProgressMessage(message.getShinyCharmInProgressMessage());
                break;
            case EventCharmApplyMess:
                hudManager.handleEventCharmAppliedMessage(message.getEventCharmApplyMessage());
                break;
            case EventCharmOverMess:
                hudManager.handleEventCharmOverMessage();
                break;
            case EventCharmInProgressMess:
                hudManager.handleEventCharmInProgressMessage(message.getEventCharmInProgressMessage());
                break;
            case AbandonedTreasureHuntInitMess:
                hudManager.handleTimedTreasureInitMessage(message.getAbandonedTreasureHuntInitMessage());
                break;
            case AbandonedTreasureHuntOverMess:
                hudManager.handleTimedTreasureOverMessage();
                break;
            case TimedMapTimerInitMess:
                hudManager.handleTimedTimerInitMessage(message.getTimedMapTimerInitMessage());
                break;
            case TimedMapTimeOverMess:
                hudManager.handleTimedMapTimerOverMessage();
                break;
            case AbandonedTreasureHuntRewardAddedMess:
                hudManager.handleTimedTreasureLootedMessage(message.getAbandonedTreasureHuntRewardAddedMessage());
                break;
            case AbandonedTreasureMapTimerBoostMess:
                hudManager.handleAbandonedTreasureMapTimerBoostMessage(message.getAbandonedTreasureMapTimerBoostMessage());
                break;
            case MiningDataInfoResponseMess:
                // Mining cases go to the mining UI service. Hammer effects, ours and other
                // players', need the secondary stage and camera.
                miningUIService.handleMinerDataInfoResponseMessage(message.getMiningDataInfoResponseMessage(), stage, ourPlayer);
                break;
            case OreHammeredSuccessMess:
                miningUIService.handleOreHammerSuccessMessage(message.getOreHammeredSuccessMessage(), secondaryStage, gameCamera);
                break;
            case OreLootFailureMess:
                miningUIService.handleOreLootFailureMessage();
                break;
            case OreLootSuccessMess:
                miningUIService.handleOreLootSuccessMessage();
                break;
            case PickAxeChangeResponseMess:
                miningUIService.handlePickaxeChangeResponseMessage(message.getPickaxeChangeResponseMessage());
                break;
            case PickAxeSkinChangeResponseMess:
                miningUIService.handlePickaxeSkinChangeResponseMessage(message.getPickaxeSkinChangeResponseMessage());
                break;
            case UnassignedPickaxeMess:
                miningUIService.handleUnassignedPickaxeMessage();
                break;
            case MinerLevelUpMess:
                miningUIService.handleMinerLevelUpMessage(message.getMinerLevelUpMessage());
                break;
            case EnemyOreHammerMess:
                miningUIService.handleEnemyOreHammerMessage(message.getEnemyOreHammerMessage(), secondaryStage, gameCamera);
                break;
            case ChangeFacingMess:
                // NPC facing changes are applied by the map manager.
                mapManager.changeNPCFacingMessage(message.getChangeFacingMessage());
                break;
            case FishingRodChargedFullSuccessMess:
                fishingService.handleFishingRodChargeFullSuccessMessage();
                break;
            case GetAllBoxPokemonsForPVPTeamResponseMess:
                // PvP team listing, save, edit, delete and selection responses go to the ranked
                // battle service.
                rankedBattleService.handleGetAllBoxPokemonForPVPTeamResponseMessage(message.getGetAllBoxPokemonsForPVPTeamResponseMessage());
                break;
            case GetAllPVPTeamDataResponseMess:
                rankedBattleService.handleGetAllPVPTeamResponseMessage(message.getGetAllPVPTeamDataResponseMessage());
                break;
            case CWWillStartInInformationMess:
                hudManager.getTopRightPanel().showCWWillStartInWithFormatMessage(message.getCWWillStartInInformationMessage());
                break;
            case SavePVPTeamResponseMess:
                rankedBattleService.handleSavePVPTeamResponseMessage(message.getSavePVPTeamResponseMessage());
                break;
            case EditPVPTeamResponseMess:
                rankedBattleService.handleEditPVPTeamResponseMessage(message.getEditPVPTeamResponseMessage());
                break;
            case DeletePVPTeamResponseMess:
                rankedBattleService.handleDeletePVPTeamResponseMessage(message.getDeletePVPTeamResponseMessage());
                break;
            case LadderSomeoneInQueueNotificationMess:
                hudManager.handleSomeoneInLadderQueueNotificationMessage(message.getLadderSomeoneInQueueNotificationMessage());
                break;
            case LadderQueueEmptyNotificationMess:
                hudManager.handleLadderQueueEmptyNotificationMessage(message.getLadderQueueEmptyNotificationMessage());
                break;
            case LadderDialogGetPVPTeamForSelectResponseMess:
                rankedBattleService.handleLadderDialogGetPVPTeamForSelectResponseMessage(message.getLadderDialogGetPVPTeamForSelectResponseMessage());
                break;
            case CommunityGoalDataResponseMess:
                hudManager.getTopRightPanel().handleCommunityGoalDataResponseMessage(message.getCommunityGoalDataResponseMessage());
                break;
            case CommunityGoalStatusUpdateMess:
                hudManager.getTopRightPanel().handleCommunityGoalStatusUpdateMessage(message.getCommunityGoalStatusUpdateMessage());
                break;
            case ModeratorPokemonViewResponseMess:
                moderatorCommandsUIService.pokemonDetailsDialog(message.getModeratorPokemonViewResponseMessage());
                break;
            case AllBoxSearchResultMess:
                storageBoxService.handleAllBoxSearchResultMessage(message.getAllBoxSearchResultMessage());
                break;
            default:
                // Any V1 type without a case reaches the battle manager's queue, so a new type
                // that some other service should handle needs its own case above.
                battleManager.queueMessage(message);
        }
    }

    /**
     * Resets the activity line to DEFAULT_ACTIVITY. It is called when fishing or bug competitions
     * and Dynamax invasions end.
     */
    private void setbackToDefaultActivity() {
        activityStateUpdateCallback.accept(DEFAULT_ACTIVITY);
    }

    /**
     * Shows an NPC speech dialog. If the map has no NPC with this id, the sprite falls back to
     * 1000, the name to an empty string and the listener to the shared no-op instance. Otherwise
     * an NpcSpeechEventListener is bound to that NPC. The two true flags are the same for every
     * speech shown through this method.
     */
    private void showBasicStringDialog(int npcId, Speech speechToShow) {
        Optional<NetworkNpcPlayer> npcPlayer = mapManager.getNpcPlayer(npcId);
        new BasicStringCollectionDialog(speechToShow, stage, mapManager, true,
                npcPlayer.map(NetworkNpcPlayer::getBaseSpriteId).orElse(1000), npcId,
                npcPlayer.map(NetworkNpcPlayer::getUserName).orElse(""),
                true,
                npcPlayer.isPresent() ? new NpcSpeechEventListener(npcPlayer.get()) : NOOPSpeechEventListener.INSTANCE);
    }

    /**
     * Copies the four per-region difficulty ids from the response onto our player; no other state
     * changes.
     */
    private void handleRegionDifficultyDataResponseMessage(NetworkProtocolV2.NetworkMessageV2.RegionDifficultyDataResponseMessage message) {
        ourPlayer.setSinnohDifficulty(message.getSinnohDifficultyId());
        ourPlayer.setJvalohDifficulty(message.getJvalohDifficultyId());
        ourPlayer.setHoennDifficulty(message.getHoennDifficultyId());
        ourPlayer.setKantoDifficulty(message.getKantoDifficultyId());
    }

    /**
     * Shows a warning dialog and sends an acknowledgement over TCP carrying the same warning id,
     * but only when the player acknowledges it. Nothing is sent if the dialog is never
     * acknowledged.
     */
    private void handlePlayerWarningMessage(NetworkProtocolV2.NetworkMessageV2.PlayerWarningMessage message) {
        final long warningId = message.getWarningId();
        WarningDialog dialog = new WarningDialog(message.getWarningText(), warningId, stage, mapManager);
        // The acknowledge callback is a Kotlin function type returning Unit, so the lambda has to
        // return Unit.INSTANCE.
        dialog.setOnAcknowledge(() -> {
            networkService.sendTcp(messageFactory.playerWarningAcknowledgedMessage(warningId));
            return Unit.INSTANCE;
        });
    }
}
