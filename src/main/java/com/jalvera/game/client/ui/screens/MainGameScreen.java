/*
 * Runs the in-game screen. show builds the game and UI viewports, the main UI stage (which shares
 * the secondary stage's batch), the HUD, chat and dialog services and the network message handler,
 * and routes all input through one multiplexer. Each render frame caps the frame rate, clears the
 * buffers, draws map players, lights, the secondary stage and particles, drains queued network
 * messages, draws the main stage and finally polls keys. Gameplay input only acts while
 * canPlayerDoActivities holds, and movement always goes through mapManager's movement queue.
 * stateTime, focusOnChat, both stages and gameCamera are shared between the frame loop, the input
 * callbacks and the periodic sync.
 */
package com.jalvera.game.client.ui.screens;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.FPSLogger;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.google.protobuf.MessageLite;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.common.data.Rarity;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.animation.consolidation.TextureConsolidatorFactory;
import com.jalvera.game.client.entity.player.manager.AdminLevel;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.map.MapMetadataProvider;
import com.jalvera.game.client.message.ClientNetworkMessageHandler;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.ClientNotificationService;
import com.jalvera.game.client.ui.KeyboardOverlayManager;
import com.jalvera.game.client.ui.PokemonIconShaderManager;
import com.jalvera.game.client.ui.PokemonImageShaderManager;
import com.jalvera.game.client.ui.ViewportUtils;
import com.jalvera.game.client.ui.accessibility.AccessibilityShaderManager;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.TutorialManager;
import com.jalvera.game.client.ui.dialogs.UIControlPanel;
import com.jalvera.game.client.ui.dialogs.account.SelectStarterService;
import com.jalvera.game.client.ui.dialogs.achievements.AchievementService;
import com.jalvera.game.client.ui.dialogs.bag.BagDialogService;
import com.jalvera.game.client.ui.dialogs.bank.BankDialog;
import com.jalvera.game.client.ui.dialogs.battle.AnimationAdder;
import com.jalvera.game.client.ui.dialogs.blazepass.GamePassDialogService;
import com.jalvera.game.client.ui.dialogs.box.PokemonStorageBoxService;
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog;
import com.jalvera.game.client.ui.dialogs.competition.CompetitionUIService;
import com.jalvera.game.client.ui.dialogs.crew.CrewDialogService;
import com.jalvera.game.client.ui.dialogs.editor.EditorUtils;
import com.jalvera.game.client.ui.dialogs.escape.EscapeMenuDialog;
import com.jalvera.game.client.ui.dialogs.fishing.FishingService;
import com.jalvera.game.client.ui.dialogs.friend.FriendUIManager;
import com.jalvera.game.client.ui.dialogs.hud.TimedLabelManager;
import com.jalvera.game.client.ui.dialogs.hud.Toaster;
import com.jalvera.game.client.ui.dialogs.map.WorldMapService;
import com.jalvera.game.client.ui.dialogs.party.PartyPokemonService;
import com.jalvera.game.client.ui.dialogs.pokedex.PokedexService;
import com.jalvera.game.client.ui.dialogs.ranked.RankedBattleService;
import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsData;
import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsIO;
import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsNew;
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService;
import com.jalvera.game.client.ui.dialogs.trade.TradeService;
import com.jalvera.game.client.ui.dialogs.tradehouse.TradeHouseService;
import com.jalvera.game.client.ui.dialogs.trainer.TrainerCardService;
import com.jalvera.game.client.ui.hud.HUDManager;
import com.jalvera.game.client.ui.hud.PartyHudPanel;
import com.jalvera.game.client.ui.input.AndroidInputHandler;
import com.jalvera.game.client.ui.input.MouseInputProcessor;
import com.jalvera.game.client.util.Consumer;
import com.jalvera.game.client.util.FPSCapper;
import com.jalvera.game.client.util.FPSManager;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.GdxProfilerUtilsKt;
import com.jalvera.game.client.util.LongConsumer;
import com.jalvera.game.client.util.ModTools;
import com.rafaskoberg.gdx.typinglabel.TypingConfig;

import de.golfgl.gdxgameanalytics.GameAnalytics;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class MainGameScreen implements Screen {
    /**
     * Shared, static asset loader; dispose releases it for every user of this class, not only this
     * screen.
     */
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();

    /**
     * Static, so it is shared by all instances; each construction writes the login message's
     * limits into it, and a rarity seen again replaces its earlier limit.
     */
    public static final ObjectMap<Rarity, Integer> MAX_IV_POTION_LIMIT_BY_RARITY = new ObjectMap<>();
    /**
     * Counts how many speed reports have been sent; speedHackDetection compares it against the
     * server-supplied notification counter.
     */
    private final AtomicInteger speedHackMaxNotifyCount = new AtomicInteger(0);
    private final FPSLogger fpsLogger = new FPSLogger();
    private final NetworkProtocol.NetworkMessage.LoginSuccessMessage loginSuccessMessage;
    private final OurPlayer ourPlayer;
    private final MapManager mapManager;
    private final boolean isTestClient;
    private final NetworkProtocol.NetworkMessage.UserChatInitMessage userChatInitMessage;
    /**
     * Queue of incoming network messages taken from the module; the network handler drains it once
     * per rendered frame.
     */
    private final Queue<MessageLite> networkQueue;
    private final NetworkService networkService;
    private final MessageFactory messageFactory;
    private final KeyBindingService keyBindingService;
    private final FishingService fishingService;
    private final OurPlayerManager playerManager;
    /**
     * Reused by drawRectangle, which overwrites it in place and returns it, so callers all receive
     * the same instance.
     */
    private final Vector3 mousePos;
    private final FPSCapper fpsCapper;
    private final Viewport secondaryStageViewPort;
    private final Stage secondaryStage;
    private final Consumer<String> activityStateUpdateCallback;
    private final OrthographicCamera gameCamera;
    private Viewport gameViewport;
    private Stage stage;
    private FPSManager fpsManager;
    private AndroidInputHandler androidInputListener;
    private boolean focusOnChat;
    private Viewport stageViewPort;
    private HUDManager hudManager;
    private ChatDialog chatDialog;
    /**
     * Seconds accumulated outside battle; syncFunction resets it to zero whenever it sends a sync,
     * and a value above 20 triggers the unforced sync.
     */
    private float stateTime;
    private UIControlPanel uiPanel;
    private ClientNetworkMessageHandler networkMessageHandler;
    private ShapeRenderer shapeRenderer;
    private KeyboardOverlayManager keyboardOverlayManager;

    /**
     * Only stores collaborators and fills the rarity table. Viewports, stages, HUD and handlers
     * are created in show, so calling render, resize or dispose before show would hit null fields.
     */
    public MainGameScreen(
            final OurPlayer player,
            final MapManager mapManager,
            final OurPlayerManager playerManager,
            final NetworkProtocol.NetworkMessage.LoginSuccessMessage loginSuccessMessage,
            final boolean isTestClient,
            final Viewport secondaryViewport,
            final Stage secondaryStage,
            final GameAnalytics gameAnalytics,
            final OrthographicCamera gameCamera,
            final Consumer<String> activityStateUpdateCallback,
            NetworkProtocol.NetworkMessage.UserChatInitMessage userChatInitMessage
    ) {
        this.loginSuccessMessage = loginSuccessMessage;
        this.ourPlayer = player;
        this.mapManager = mapManager;
        this.isTestClient = isTestClient;
        this.userChatInitMessage = userChatInitMessage;
        this.networkQueue = ClientModule.HackInjector.NETWORK_MESSAGES;
        networkService = ClientModule.getInstance(NetworkService.class);
        messageFactory = ClientModule.getInstance(MessageFactory.class);
        keyBindingService = ClientModule.getInstance(KeyBindingService.class);
        fishingService = ClientModule.getFishingService();
        this.playerManager = playerManager;
        mousePos = new Vector3();
        fpsCapper = new FPSCapper(60);
        this.secondaryStageViewPort = secondaryViewport;
        this.secondaryStage = secondaryStage;
        fishingService.ourPlayer = ourPlayer;
        this.activityStateUpdateCallback = activityStateUpdateCallback;
        // For each rarity entry in the login message, maps Rarity.fromId of its id to its potion
        // limit; an empty list leaves the table as it was.
        for (NetworkProtocol.NetworkMessage.RarityToMaxIVPotion rarityToMaxIvPotion : loginSuccessMessage.getRarityToMaxIvPotionsLimitList()) {
            MAX_IV_POTION_LIMIT_BY_RARITY.put(Rarity.fromId(rarityToMaxIvPotion.getRarityId()), rarityToMaxIvPotion.getLimit());
        }
        PokemonUIUtils.setGameAnalytics(gameAnalytics);
        this.gameCamera = gameCamera;
    }

    @Override
    public void show() {
        // Catches the Android back key so it is delivered to the input processors, where
        // handleKeyPress treats it like Escape.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        TypingConfig.DEFAULT_SPEED_PER_CHAR = 0.015F;
        // The callback receives the measured milliseconds for sixty frames and forwards them, with
        // the login message, to speedHackDetection.
        fpsManager = new FPSManager(60, loginSuccessMessage.getSixyFpsMillisTime(), new LongConsumer() {
            @Override
            public void accept(long millisForSixtyFrames) {
                speedHackDetection(loginSuccessMessage, millisForSixtyFrames);
            }
        });
        // Zoom is applied before the viewport is built around this camera.
        gameCamera.zoom = GraphicsSettingsNew.Companion.getEffectiveCameraZoom();
        gameViewport = new ScreenViewport(gameCamera);
        stageViewPort = ViewportUtils.createUIViewPort();
        shapeRenderer = new ShapeRenderer();
        // Clears all keyboard and scroll focus before normal dispatch, so a touch anywhere drops
        // any previous focus before actors see the event.
        stage = new Stage(stageViewPort, secondaryStage.getBatch()) {
            @Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                super.unfocusAll();
                return super.touchDown(screenX, screenY, pointer, button);
            }
        };

        // Capture listeners run before the target's own listeners. A touch on anything but a
        // TextField clears keyboard focus and, on mobile with an on-screen keyboard, hides it;
        // returning false lets the event carry on.
        stage.getRoot().addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                if (!(event.getTarget() instanceof TextField)) {
                    stage.setKeyboardFocus(null);
                    if (isMobile() && Gdx.input.isPeripheralAvailable(Input.Peripheral.OnscreenKeyboard)) {
                        Gdx.input.setOnscreenKeyboardVisible(false);
                    }
                }
                return false;
            }
        });
        // The first callback runs when entering a fishing tile and shows the button only if
        // activities are allowed; the second removes it.
        mapManager.registerFishingTileActions(() -> {
            if (canPlayerDoActivities()) {
                fishingService.showFishingButtonIfPossible();
            }
        }, fishingService::removeFishingButton);
        // Hides the fishing button while a dialog is open and restores it when the dialog is
        // removed.
        mapManager.addTaskToRunOnDialogShown(mapManager::hideFishingButtonIfShown);
        mapManager.addTaskToRunOnDialogRemoved(mapManager::showFishingButtonIfWasShown);
        fishingService.secondaryStage = secondaryStage;
        fishingService.setMainStage(stage);
        fishingService.cameraForProjection = gameCamera;
        AccessibilityShaderManager accessibilityShaderManager = ClientModule.getInstance(AccessibilityShaderManager.class);
        accessibilityShaderManager.setStages(stage, secondaryStage);
        // Sets up the login map with the stages and camera before any dialog service below is
        // built with them.
        mapManager.setupLoginMap(loginSuccessMessage, ourPlayer, stage, gameCamera, secondaryStage);
        BagDialogService bagDialogService = new BagDialogService(ourPlayer,
                stage, mapManager, playerManager);
        CrewDialogService crewDialogService = new CrewDialogService(ourPlayer,
                stage, mapManager, playerManager);
        TradeHouseService tradeHouseService = new TradeHouseService(
                stage,
                playerManager);
        TradeService tradeService = new TradeService(
                ourPlayer,
                mapManager,
                stage,
                playerManager);
        Toaster toaster = Toaster.getInstance(stage);
        PartyPokemonService partyPokemonService = new PartyPokemonService(ourPlayer,
                stage,
                playerManager,
                ClientModule.getClientNotificationService(), loginSuccessMessage.getPokemonSkillPointsResetMetadata(),
                loginSuccessMessage.getPokemonSkillTreeMetadata());
        GamePassDialogService gamePassDialogService = new GamePassDialogService(ourPlayer,
                stage, mapManager, playerManager);
        VisTable root = new VisTable();
        root.setFillParent(true);
        root.top().right();
        WorldMapService worldMapService = new WorldMapService(ourPlayer,
                stage, ClientModule.getInstance(ClientNotificationService.class));
        RankedBattleService rankedBattleService = ClientModule.getRankedBattleService();
        final FriendUIManager friendUIManager = new FriendUIManager(mapManager, stage);
        PokedexService pokedexService = new PokedexService(mapManager, worldMapService, ourPlayer);
        // The HUD gets the forced sync, the activity check and a move callback; the lambda returns
        // null because its functional type expects a return value.
        hudManager = new HUDManager(stage, ourPlayer,
                mapManager,
                bagDialogService,
                keyBindingService,
                crewDialogService,
                ClientModule.getInstance(AchievementService.class),
                gameCamera,
                this::syncFunction,
                worldMapService,
                ClientModule.getSoundManager(),
                partyPokemonService,
                userChatInitMessage,
                tradeHouseService,
                rankedBattleService,
                friendUIManager, gamePassDialogService, ClientModule.getInstance(MapMetadataProvider.class), pokedexService,
                this::canPlayerDoActivities, direction -> {
                    move(direction);
                    return null;
                });
        // The tutorial manager is attached before initialiseWithKnownPanels; the panels below are
        // then fetched by their string ids and cast to their concrete types.
        TutorialManager tutorialManager = new TutorialManager(stage, hudManager, ourPlayer, mapManager);
        hudManager.setTutorialManager(tutorialManager);
        hudManager.initialiseWithKnownPanels();
        final PartyHudPanel partyHudPanel = (PartyHudPanel) hudManager.getPanel("party-panel");
        chatDialog = (ChatDialog) hudManager.getPanel("chat-panel");
        ClientModule.HackInjector.registerChatDialog(chatDialog);
        playerManager.setChatDialog(chatDialog);
        accessibilityShaderManager.initialize();
        uiPanel = new UIControlPanel(ourPlayer, mapManager, stage,
                tradeHouseService, chatDialog::addSystemMessage, bagDialogService, friendUIManager);
        // Lets the chat trigger a forced sync.
        chatDialog.registerSyncFunction(this::syncFunction);
        // Login flags decide whether the repel and radar icons start visible.
        if (loginSuccessMessage.getRepelActive()) {
            hudManager.addRepelIcon();
        }
        if (loginSuccessMessage.getReverseRepelActive()) {
            hudManager.addBlazeRadarIcon();
        }
        playerManager.setToaster(toaster);
        playerManager.setPartyHud(partyHudPanel);
        playerManager.setHudManager(hudManager);
        playerManager.setPokemonSkillTreeMetadata(loginSuccessMessage.getPokemonSkillTreeMetadata());

        // Chat focus changes flip focusOnChat, which stops handleKeyPress from acting on gameplay
        // keys.
        chatDialog.addFocusListener(this::changeFocus);
        chatDialog.setPlayerByNameFunction(mapManager::getPlayerByName);
        chatDialog.setPokemonDatabaseIdSupplier(ourPlayer::getPartyDatabaseIdList);
        chatDialog.setAdminLevelSupplier(ourPlayer::getAdminLevel);
        chatDialog.setOurPlayerSupplier(() -> ourPlayer);
        chatDialog.setStageAndCamera(secondaryStage, gameCamera);
        final BankDialog bankDialog = new BankDialog(mapManager);
        // Enter focuses the chat only when nothing holds keyboard or scroll focus, so Enter typed
        // into another field is left to that field.
        stage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // if enter field focus chat
                if (keycode == Input.Keys.ENTER && stage.getKeyboardFocus() == null && stage.getScrollFocus() == null) {
                    chatDialog.focusField(stage);
                }
                return super.keyDown(event, keycode);
            }
        });

        // The handler gets the shared queue and nearly every service built above, so it must be
        // created after all of them.
        networkMessageHandler = new ClientNetworkMessageHandler(
                bankDialog,
                toaster,
                ourPlayer,
                networkQueue,
                rankedBattleService,
                mapManager,
                stage,
                secondaryStage,
                tradeHouseService,
                playerManager,
                chatDialog,
                uiPanel,
                partyHudPanel,
                worldMapService, ClientModule.getInstance(AchievementService.class),
                tradeService,
                networkService,
                messageFactory,
                ClientModule.getInstance(TrainerCardService.class),
                ClientModule.getInstance(PokemonStorageBoxService.class),
                gameCamera,
                ClientModule.getInstance(SelectStarterService.class),
                partyPokemonService,
                bagDialogService,
                crewDialogService,
                new CompetitionUIService(ClientModule.getClientNotificationService(), hudManager),
                gamePassDialogService,
                loginSuccessMessage.getWildBattleRunDelay(),
                activityStateUpdateCallback,
                hudManager,
                pokedexService,
                tutorialManager);
        playerManager.setTutorialManager(tutorialManager);
        // The multiplexer offers each event to its processors in order and stops at the first that
        // handles it, so key bindings come first and both stages see touches before the mouse
        // processor and the gesture detector.
        InputMultiplexer processor = new InputMultiplexer();
        // The touch handler receives the stage hit test, the tile outline, the activity check,
        // movement, and an NPC check request built from the player's facing.
        androidInputListener = new AndroidInputHandler(stage, secondaryStage,
                mapManager, gameCamera,
                this::isNotOnAnyActor,
                this::drawRectangle,
                this::canPlayerDoActivities,
                direction -> {
                    move(direction);
                    return null;
                },
                () -> networkService.sendTcp(messageFactory.getNpcCheckMessage(ourPlayer.getFacing()))
        );

        processor.addProcessor(this.keyBindingService);
        processor.addProcessor(stage);
        processor.addProcessor(secondaryStage);

        processor.addProcessor(new MouseInputProcessor(ourPlayer,
                mapManager, gameCamera, stage, secondaryStage));

        processor.addProcessor(new GestureDetector(androidInputListener));
        // Opening a dialog resets the touch handler's held-touch state.
        mapManager.addTaskToRunOnDialogShown(androidInputListener::screenUntouched);
        Gdx.input.setInputProcessor(processor);
        // The profiler is created on the main stage here and enabled further down, after the
        // remaining setup.
        GdxProfilerUtilsKt.create(stage);

        fishingService.timedLabelManager = TimedLabelManager.getInstance(secondaryStage, gameCamera);
        ClientModule.getGameAnalyticsService().setCustomOurPlayer(ourPlayer.getUserName());
        hudManager.handleShinyTrackerLoginData(loginSuccessMessage);
        GdxProfilerUtilsKt.enable();
        AnimationAdder.INSTANCE.logToServerIfTampered();
        keyboardOverlayManager = new KeyboardOverlayManager(stage);
        // Runs last, once the HUD, chat and handlers exist.
        tutorialManager.showFirstTimeTutorialIfNeeded();
        hudManager.collapseAllPanelsIfFirstTime();
    }

    /**
     * Layer order sets what ends up on top: players and map, then lights, the secondary stage and
     * particles, and the main UI stage last. Network messages are handled before the main stage
     * acts, and keys are polled after drawing.
     */
    @Override
    public void render(float delta) {
        fpsCapper.capIfRequired();
        fpsManager.limitFPS();
        // Clears colour and depth; the coverage bit is added only when the buffer format uses
        // coverage sampling, otherwise 0 leaves the mask unchanged.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT | (Gdx.graphics.getBufferFormat().coverageSampling ? GL20.GL_COVERAGE_BUFFER_BIT_NV : 0));
        // Standard alpha blending for the layers drawn below.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // Each profiler reset precedes a layer and each update follows it, so every table measures
        // only that layer.
        GdxProfilerUtilsKt.reset();
        mapManager.renderPlayersAndUI(gameCamera);
        TimedLabelManager.getInstance(secondaryStage, gameCamera).updateTimeLabels();
        GdxProfilerUtilsKt.reset();
        mapManager.renderLights(gameCamera);
        GdxProfilerUtilsKt.updateLightLayerTable();
        GdxProfilerUtilsKt.reset();
        secondaryStage.act(delta);
        secondaryStage.draw();
        GdxProfilerUtilsKt.updateSecondaryStageLayerTable();
        // The shape renderer uses the game camera, so drawRectangle's outline is drawn in world
        // units.
        shapeRenderer.setProjectionMatrix(gameCamera.combined);
        GdxProfilerUtilsKt.reset();
        mapManager.renderParticles(delta, gameCamera);
        GdxProfilerUtilsKt.updateParticleLayerTable();
        networkMessageHandler.handleNetworkQueue(delta);
        GdxProfilerUtilsKt.reset();
        stage.act(delta);
        stage.getBatch().setColor(0.5F, 0.5F, 0.5F, 1.0F);
        stage.draw();
        GdxProfilerUtilsKt.updateMainStageLayerTable();
        GdxProfilerUtilsKt.updateTextureStats();
        handleKeyPress(delta);
    }

    /**
     * Checks run in priority order and most return early, so each frame takes only one action:
     * HUD, chat tab switch, NPC interaction, fishing, UI panel, field moves, movement, escape,
     * debug keys and touch.
     */
    private void handleKeyPress(float delta) {
        // The idle timer only advances outside battle; syncFunction(false) sends a sync once it
        // passes 20 seconds.
        if (!ourPlayer.isBattling()) {
            stateTime += delta;
            syncFunction(false);
        }
        // While the middle mouse button is held, the tile under the cursor is outlined every
        // frame.
        if (Gdx.input.isButtonPressed(Input.Buttons.MIDDLE)) {
            drawRectangle();
        }
        // Returns after the timer and outline handling, so periodic syncing continues while the
        // chat has focus.
        if (focusOnChat) {
            return;
        }
        // Everything below, including resetting touch state, is skipped while activities are
        // blocked.
        if (canPlayerDoActivities()) {
            if (hudManager.handleKeyPressed()) {
                return;
            }
            if (keyBindingService.isKeyJustPressed(KeyBindingService.CommandType.SWITCH_CHAT_TAB) && stage.getKeyboardFocus() == null) {
                chatDialog.changeTab();
                return;
            }
            if (keyBindingService.isKeyJustPressed(KeyBindingService.CommandType.NPC_INTERACT)) {
                // Check for cooldown time
                Duration duration = new Duration(mapManager.getSpeechDialogClosingInstant(), Instant.now());
                if (duration.getMillis() > 500 && !mapManager.tryTriggerNpc(stage, gameCamera)) {
                    // No NPC triggered locally, so ask the server
                    networkService.sendTcp(messageFactory.getNpcCheckMessage(ourPlayer.getFacing()));
                }
                return;
            }
            if (fishingService.handleInput()) {
                return;
            }
            if (uiPanel.checkKeyPress(secondaryStage, gameCamera)) {
                return;
            }
            // These field-move checks do not return, so several of them can fire in the same
            // frame.
            if (keyBindingService.isKeyJustPressed(KeyBindingService.CommandType.ROCK_SMASH)) {
                playerManager.useRockSmash();
            }

            if (keyBindingService.isKeyJustPressed(KeyBindingService.CommandType.CUT)) {
                playerManager.useCut();
            }

            if (keyBindingService.isKeyJustPressed(KeyBindingService.CommandType.STRENGTH)) {
                playerManager.useStrength();
            }

            if (keyBindingService.isKeyJustPressed(KeyBindingService.CommandType.ROCK_CLIMB)) {
                playerManager.useHm("Rock Climb");
            }

            if (keyBindingService.isKeyJustPressed(KeyBindingService.CommandType.WATERFALL)) {
                playerManager.useHm("Waterfall");
            }
            // Only a single held direction moves the player; the first match wins in the order up,
            // down, left, right.
            if (keyBindingService.onlyUpKeyPressed()) {
                move(NetworkProtocol.NetworkMessage.Direction.UP);
                return;
            }
            if (keyBindingService.onlyDownKeyPressed()) {
                move(NetworkProtocol.NetworkMessage.Direction.DOWN);
                return;
            }
            if (keyBindingService.onlyLeftKeyPressed()) {
                move(NetworkProtocol.NetworkMessage.Direction.LEFT);
                return;
            }
            if (keyBindingService.onlyRightKeyPressed()) {
                move(NetworkProtocol.NetworkMessage.Direction.RIGHT);
                return;
            }
            // Ctrl+Shift+R stores the default UI scale in preferences and shows a restart notice;
            // the running viewport is left unchanged.
            if (Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) && Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) && Gdx.input.isKeyJustPressed(Input.Keys.R)) {
                Preferences pboPref = Gdx.app.getPreferences("PokemonBlazeOnline");
                pboPref.putFloat("ui_scale", ViewportUtils.getDefaultUiScale());
                pboPref.flush();
                final LocaleService LOCALE_SERVICE = LocaleService.of("settings");
                ClientModule.getClientNotificationService().showChatNotification(LOCALE_SERVICE.get("restart_client_message"));
            }
            // Escape or back opens the escape menu only when no dialog is shown and more than 300
            // ms have passed since a UI window closed; it returns either way.
            if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) || Gdx.input.isKeyJustPressed(Input.Keys.BACK)) {
                if (!mapManager.isDialogShown()) {
                    // Prevent Dialog from opening - right after closing.
                    Duration duration = new Duration(mapManager.getUIWindowClosingTime(), Instant.now());
                    if(duration.getMillis() > 300) {
                        stage.addActor(new EscapeMenuDialog(ourPlayer, stage, mapManager, gameCamera, hudManager));
                    }
                }
                return;
            }
            // Developer or test-client only: Z and X step the zoom by 0.1 and print the new value,
            // for example 1.0 becomes 1.1.
            if (Gdx.input.isKeyJustPressed(Input.Keys.Z) && (ourPlayer.getAdminLevel() == AdminLevel.DEVELOPER || EditorUtils.isTestClient())) {
                gameCamera.zoom += 0.1f;
                chatDialog.addSystemMessage(String.valueOf(gameCamera.zoom));
                return;
            }
            if (Gdx.input.isKeyJustPressed(Input.Keys.X) && (ourPlayer.getAdminLevel() == AdminLevel.DEVELOPER || EditorUtils.isTestClient())) {
                gameCamera.zoom -= 0.1f;
                chatDialog.addSystemMessage(String.valueOf(gameCamera.zoom));
                return;
            }
            if (Gdx.input.isKeyJustPressed(Input.Keys.B) && (ourPlayer.getAdminLevel() == AdminLevel.DEVELOPER || EditorUtils.isTestClient())) {
                AnimationAdder.INSTANCE.init();
                chatDialog.addSystemMessage("Reloading Battle Animations...");
                return;
            }
            // While touched, the touch handler reports whether another control holds the touch and
            // the HUD reacts to it; on release both reset.
            if (Gdx.input.isTouched()) {
                boolean touchedOnOtherController = androidInputListener.screenContinuouslyTouched();
                hudManager.handleContinuousTouch(touchedOnOtherController);
            } else if (!Gdx.input.isTouched()) {
                androidInputListener.screenUntouched();
                hudManager.screenUntouched();
            }
        }
    }

    /**
     * Forced variant used by the HUD and chat; it ignores the 20-second wait.
     */
    private void syncFunction() {
        syncFunction(true);
    }

    /**
     * Test clients never sync. Otherwise a sync needs an idle player and no map loading. It resets
     * the timer, sets canProceed to false (which blocks canPlayerDoActivities until canProceed is
     * set back to true) and sends a movement message for the current map.
     */
    private void syncFunction(boolean forced) {
        if (!isTestClient) {
            if (!ourPlayer.isMoving() && (forced || stateTime > 20.0F) && !mapManager.isMapLoading()) {
                stateTime = 0;
                ourPlayer.canProceed(false);

                networkService.sendTcp(messageFactory.getMovementMessage(
                        NetworkProtocol.NetworkMessage.Direction.UP, true, mapManager.getMapId()));
            }
        }
    }

    /**
     * Detects a tap on the screen that doesn't hit any actor of the main stage.
     * @return true if pressed on an area outside any actor.
     */
    private boolean isNotOnAnyActor() {
        // Converts the pointer's y-down screen position into stage coordinates; hit with touchable
        // true only considers touchable actors.
        Vector2 screenPos = new Vector2();
        screenPos.set(Gdx.input.getX(), Gdx.input.getY());
        Vector2 stagePos = stage.screenToStageCoordinates(screenPos);
        Actor hit = stage.hit(stagePos.x, stagePos.y, true);
        return hit == null;
    }

    /**
     * Unprojects the pointer into world space and snaps it to a 32-unit grid by int truncation;
     * for example x 70 gives cell 64, while x -10 truncates to 0.
     */
    private Vector3 drawRectangle() {
        mousePos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
        gameCamera.unproject(mousePos);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        shapeRenderer.setColor(Color.WHITE);
        shapeRenderer.rect((int) (mousePos.x / 32) * 32, (int) (mousePos.y / 32) * 32, 32, 32);
        shapeRenderer.end();
        return mousePos;
    }

    /**
     * Despite the parameter name, any direction is accepted and passed to mapManager's movement
     * queue.
     */
    private void move(NetworkProtocol.NetworkMessage.Direction up) {
        mapManager.tryQueueMovementForOurPlayer(ourPlayer, up, stage, secondaryStage, gameCamera);
    }

    /**
     * All six conditions must hold; for example a finished sync that has not yet restored
     * canProceed keeps every action blocked.
     */
    private boolean canPlayerDoActivities() {
        return mapManager.isKeyboardUnlocked()
                && !mapManager.isDialogShown()
                && !mapManager.isMapLoading()
                && !ourPlayer.isMoving()
                && !ourPlayer.isBattling()
                && ourPlayer.canProceed();
    }

    /**
     * Recentres the game viewport, then sets the UI viewport's units per pixel to 1 over the UI
     * scale; a scale of 2 on a 1920-pixel-wide window gives a world width of 960, so UI draws
     * twice as large.
     */
    @Override
    public void resize(int width, int height) {
        gameViewport.update(width, height, true);
        if (stageViewPort instanceof ScreenViewport) {
            ((ScreenViewport) stageViewPort).setUnitsPerPixel(1 / ViewportUtils.getUiScale());
            stageViewPort.update(width, height, true);
            // Centres the UI camera on its world so stage coordinates start at the bottom-left
            // corner.
            stageViewPort.getCamera().position.set(stageViewPort.getWorldWidth() / 2, stageViewPort.getWorldHeight() / 2, 0f);
            stageViewPort.getCamera().update();
        }
        secondaryStageViewPort.update(width, height, true);
        // Resets the game camera to the current window size and centres it.
        gameCamera.setToOrtho(false);
        // Only positive sizes are saved, so a zero-size resize never overwrites the stored
        // resolution.
        if (width > 0 && height > 0) {
            GraphicsSettingsData graphicsSettingsData = GraphicsSettingsIO.INSTANCE.loadSettingsFromJson();
            graphicsSettingsData.setResolutionWidth(width);
            graphicsSettingsData.setResolutionHeight(height);
            GraphicsSettingsIO.INSTANCE.saveSettings(graphicsSettingsData);
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {
        // Resources are released on hide only for desktop builds.
        if(Gdx.app.getType() == Application.ApplicationType.Desktop){
            dispose();
        }
    }

    /**
     * Releases shared singletons and global managers as well as this screen's own objects, and
     * relies on show having created the keyboard overlay manager.
     */
    @Override
    public void dispose() {
        ASSET_LOADER.dispose();
        mapManager.dispose();
        ClientModule.getInstance(ModTools.class).dispose();
        ClientModule.getInstance().providerAssetsUrlResolverService().dispose();
        if (!EditorUtils.isTestClient()) {
            ClientModule.getInstance().providerAssetsUrlResolverService().dispose();
        }
        keyboardOverlayManager.dispose();
        ClientModule.getStorageOrRemoteFileDownloader().dispose();
        FontManager.getInstance().dispose();
        TextureConsolidatorFactory.INSTANCE.disposeAll();
        PokemonImageShaderManager.getMANAGER().dispose();
        PokemonIconShaderManager.getMANAGER().dispose();

    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Registered as the chat focus listener; handleKeyPress reads the flag every frame.
     */
    private void changeFocus(boolean focus) {
        focusOnChat = focus;
    }

    public Stage getSecondaryStage() {
        return secondaryStage;
    }

    /**
     * While fewer reports have been sent than the server's counter allows, increments the count
     * and sends the measured timing; with a counter of 3, only the first three calls report. Later
     * calls sleep for one second on the calling thread, and an interrupt only prints its stack
     * trace.
     */
    private void speedHackDetection(NetworkProtocol.NetworkMessage.LoginSuccessMessage loginSuccessMessage, long millisForSixtyFrames) {
        if (speedHackMaxNotifyCount.get() < loginSuccessMessage.getNotificationCounter()) {
            speedHackMaxNotifyCount.incrementAndGet();
            networkService.sendTcp(messageFactory.getSpeedHackDetectedMessage(millisForSixtyFrames));
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public OrthographicCamera getCamera() {
        return gameCamera;
    }

    /**
     * Both keyboard methods only forward to the overlay manager, which exists only after show.
     */
    public void setKeyboardHeight(int kbHeight) {
        keyboardOverlayManager.setKeyboardHeight(kbHeight);
    }

    public void updateKeyboardHeight(int height, boolean visible) {
        keyboardOverlayManager.setKeyboardHeight(height, visible);
    }

    /**
     * True only for Android and iOS builds; used above to decide whether to hide the on-screen
     * keyboard.
     */
    public static boolean isMobile() {
        return Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS;
    }
}
