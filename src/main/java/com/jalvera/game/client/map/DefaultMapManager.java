/*
 * Keeps the client's view of the current tile map. It loads the map file, sorts its layers, builds
 * lights, ambient sounds, particles, door animations and client-side NPCs, and each frame draws
 * everything together with other players and NPCs in depth order. setupLoginMap must run once
 * first, because it creates the ray handler, shader batch and renderer that setupNewMap and every
 * render method reuse; setupNewMap then tears down the old map and rebuilds the same state on each
 * map switch. Key presses for our player go through tryQueueMovementForOurPlayer, which checks the
 * collision, ledge, bridge, HM and surf layers before it sends a movement message and queues the
 * step locally. Server messages add, move, restyle and remove other players and NPCs in two
 * id-keyed maps, and the day, dusk, dawn and night calls rebuild the lights from the map's light
 * layer.
 */
package com.jalvera.game.client.map;

import box2dLight.ChainLight;
import box2dLight.ConeLight;
import box2dLight.Light;
import box2dLight.PointLight;
import box2dLight.RayHandler;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapObjects;
import com.badlogic.gdx.maps.objects.PolygonMapObject;
import com.badlogic.gdx.maps.objects.PolylineMapObject;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.AtlasTmxMapLoader;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.maps.tiled.tiles.AnimatedTiledMapTile;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.ObjectSet;
import com.badlogic.gdx.utils.OrderedMap;
import com.badlogic.gdx.utils.OrderedSet;
import com.badlogic.gdx.utils.Queue;
import com.badlogic.gdx.utils.XmlReader;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.common.achievements.Title;
import com.jalvera.common.events.InGameEventsDataKt;
import com.jalvera.common.mining.PickaxeType;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.network.message.NetworkProtocolV2;
import com.jalvera.common.region.PBORegion;
import com.jalvera.game.client.assets.data.PlayerStatisticsAndAchievementsDataWrapper;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.assets.loader.CustomAtlasTiledMapLoader;
import com.jalvera.game.client.assets.loader.CustomTiledMapLoader;
import com.jalvera.game.client.entity.Emotional;
import com.jalvera.game.client.entity.InteractableKt;
import com.jalvera.game.client.entity.MoodRequest;
import com.jalvera.game.client.entity.Npc;
import com.jalvera.game.client.entity.PlayerMountsKt;
import com.jalvera.game.client.entity.WildEncounterMoodRequest;
import com.jalvera.game.client.entity.player.EnemyPlayer;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.animation.AnimationFactory;
import com.jalvera.game.client.entity.player.manager.AdminLevel;
import com.jalvera.game.client.entity.player.manager.DefaultPartyLeaderPokemon;
import com.jalvera.game.client.entity.player.npc.MiningOreNpc;
import com.jalvera.game.client.entity.player.npc.MovingClientNpc;
import com.jalvera.game.client.entity.player.npc.MovingPokemonNpc;
import com.jalvera.game.client.entity.player.npc.NetworkNpcPlayer;
import com.jalvera.game.client.entity.player.npc.NetworkNpcPlayerKt;
import com.jalvera.game.client.entity.player.npc.NpcTrigger;
import com.jalvera.game.client.entity.player.npc.PickaxeNpc;
import com.jalvera.game.client.entity.player.npc.StaticClientSpeechNpc;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.sound.SoundManager;
import com.jalvera.game.client.ui.accessibility.AccessibilityShaderManager;
import com.jalvera.game.client.ui.dialogs.DrawEnemyNameSettingChangeListener;
import com.jalvera.game.client.ui.dialogs.DrawNpcNameSettingChangeListener;
import com.jalvera.game.client.ui.dialogs.DrawOurNameSettingChangeListener;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.ZoomChangeListener;
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog;
import com.jalvera.game.client.ui.dialogs.clock.TimeOfDay;
import com.jalvera.game.client.ui.dialogs.editor.EditorUtils;
import com.jalvera.game.client.ui.dialogs.editor.StaticClientNpcService;
import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsData;
import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsIO;
import com.jalvera.game.client.ui.dialogs.speech.BasicStringCollectionDialog;
import com.jalvera.game.client.ui.dialogs.speech.NpcSpeechEventListener;
import com.jalvera.game.client.ui.dialogs.speech.Speech;
import com.jalvera.game.client.ui.dialogs.speech.SpeechManager;
import com.jalvera.game.client.ui.dialogs.speech.TriggeringSpeechDialog;
import com.jalvera.game.client.ui.dialogs.trainer.InteractDialogPieMenuKt;
import com.jalvera.game.client.ui.dialogs.trainer.PressKeyToInteractPopup;
import com.jalvera.game.client.ui.hud.HUDManager;
import com.jalvera.game.client.ui.screens.ShaderBatch;
import com.jalvera.game.client.ui.widget.hud.HUDKt;
import com.jalvera.game.client.util.Consumer;
import com.jalvera.game.client.util.GdxProfilerUtilsKt;
import com.jalvera.game.client.util.Optional;
import com.jalvera.game.client.util.PBOEncoderKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.LocalDate;

@Singleton
public class DefaultMapManager implements MapManager, DrawNpcNameSettingChangeListener, ZoomChangeListener, DrawEnemyNameSettingChangeListener, DrawOurNameSettingChangeListener {

    /**
     * Time-of-day states. setHighContrast passes the current one to the shader batch, and each
     * constant carries a fixed value that getGamma returns. DUSK and NIGHT share the same value.
     */
    public enum DayNightCycleType {
        DAY(0.45f), DAWN(0.55f), DUSK(0.58f), NIGHT(0.58f);

        private final float gamma;

        DayNightCycleType(float value) {
            this.gamma = value;
        }

        public float getGamma() {
            return gamma;
        }
    }

    /**
     * Used only by middleClickCheckNPC, to open the editor dialogs for client-side static NPCs.
     */
    private final StaticClientNpcService clientNpcService;
    /**
     * Names of map layers. initMapLayers matches many of them as substrings, so any layer whose
     * name merely contains one of these is treated the same way as the exact name.
     */
    private final static String TRIGGER_LAYER = "TriggerLayer";
    private final static String LIGHT_LAYER = "LightLayer";
    private final static String ANIMATION_LAYER = "AnimationLayer";
    private final static String SOUND_LAYER = "SoundLayer";
    private final static String PARTICLE_LAYER = "ParticleLayer";
    private final static String COLLISION_LAYER = "CollisionMain";
    private final static String GRASS_LAYER = "Grass";
    private final static String SURF_LAYER = "Surf";
    private final static String FISH_UP = "FishUp";
    private final static String FISH_DOWN = "FishDown";
    private final static String FISH_LEFT = "FishLeft";
    private final static String FISH_RIGHT = "FishRight";
    private final static String BRIDGE_ENTRY_EXIT_LAYER = "BridgeEntryLayer";
    private final static String BRIDGE_EXIT_EXIT_LAYER = "BridgeExitLayer";
    private final static String BRIDGE_OVER_COLLISION_LAYER = "BridgeOverCollisionLayer";
    private final static String BRIDGE_UNDER_COLLISION_LAYER = "BridgeUnderCollisionLayer";
    private final static String BRIDGE_LAYER = "BridgeLayer";
    private final static String LEDGE_LEFT = "LedgeLeft";
    private final static String LEDGE_RIGHT = "LedgeRight";
    private final static String LEDGE_UP = "LedgeUp";
    private final static String LEDGE_DOWN = "LedgeDown";
    private final static String BIKE_LEDGE = "BikeLedge";
    private final static String ROCK_CLIMB_LAYER = "RockClimb";
    private final static String WARP_LAYER = "Warp";
    private final static String WATERFALL_LAYER = "Waterfall";
    /**
     * Tile property key. A collision or ledge cell blocks movement only when its tile carries this
     * key; the value is never read.
     */
    private final static String BLOCKED = "Blocked";
    /**
     * Map property keys that hold the map size in tiles, not pixels.
     */
    private final static String HEIGHT = "height";
    private final static String WIDTH = "width";
    /**
     * Fallback colour, given as a hex string, for light objects when neither the object nor the
     * map's defaultLightColor property sets one.
     */
    private final static String DEFAULT_MAP_LIGHT_COLOR_KEY = "defaultLightColor";
    private final static String DEFAULT_MAP_LIGHT_COLOR_VALUE = "#FCEEA7";
    /**
     * loadProperties checks only that this key is present, so a needsFlash property with any value
     * switches the map into flash mode.
     */
    private final static String NEEDS_FLASH = "needsFlash";
    /**
     * Maps are read from this folder as <mapId>.blaze. Map 123, for example, loads from
     * assets/maps/123.blaze.
     */
    private final static String MAPS_LOCATION_BASE = "assets/maps/";
    private final static String SURF_MUSIC = "hoenn_surf.mp3";
    /**
     * World positions are pixels on a 32-pixel grid. Integer division by these sizes gives the
     * tile column and the tile row, and row 0 is the bottom row as the tiled renderer counts it.
     */
    private final static int TILE_WIDTH = 32;
    private final static int TILE_HEIGHT = 32;
    private final static int PLAYER_WIDTH = 32;
    private final static int PLAYER_HEIGHT = 64;
    /**
     * Half-size in pixels of the square click box around an enemy's tile centre, used by
     * checkForEnemyAndSendBattleRequest and hasClickedOnEnemyPlayer.
     */
    private final static int RADIUS = 48;
    /**
     * Half a tile (16 px). Adding it to a tile's corner position gives the tile's centre, which is
     * where grass and warp particles are placed.
     */
    private final static int PLAYER_CENTER_OFFSET = TILE_HEIGHT / 2;
    public static final int GYM7_HOENN = 4540010;
    /**
     * Map ids checked by isHalloweenMap. On these maps every time of day uses the dark
     * environment, and lamps and headlights turn red.
     */
    private final static Set<Integer> HALLOWEEN_MAPS = InGameEventsDataKt.getALL_HALLOWEEN_MAPS();

    private final static AtlasTmxMapLoader.AtlasTiledMapLoaderParameters ATLAS_PARAMETER = new AtlasTmxMapLoader.AtlasTiledMapLoaderParameters();
    /**
     * Ambient colours for the ray handler. DUSK and DAWN are parsed from hex with full alpha and
     * lowered to 0.1 alpha in the constructor.
     */
    private static final Color HALLOWEEN_COLOR = new Color(0.3f, 0.3f, 0.7f, 0.1f);
    private static final Color NIGHT_COLOR = new Color(0.3f, 0.3f, 0.7f, 0.1f);
    private static final Color DUSK_COLOR = Color.valueOf("#8e7d5b");
    private static final Color DAWN_COLOR = Color.valueOf("#8f97a3");
    private static final Color CAVE_COLOR = Color.valueOf("#444444");
    /**
     * Static, so it is shared by all instances and survives map switches. It is seeded with fixed
     * ids in the constructor and grows through checkAndUpdateMapsWithOpacity.
     * renderLayerWithContrast draws the layers of these maps without the contrast shader.
     */
    private static final IntSet MAPS_WITH_OPACITY = new IntSet();

    /**
     * Multipliers on each lamp's configured distance in initialiseLights. A lamp with distance 30
     * gets an inner radius of 30 at night, 24 at dusk and 15 at dawn.
     */
    private static final float NIGHT_LIGHT_FACTOR = 1.0f;
    private static final float DUSK_LIGHT_FACTOR = 0.8f;
    private static final float DAWN_LIGHT_FACTOR = 0.5f;


    /**
     * Offset added to ids from the NPC files, so client NPCs sit at keys 1000 and above in npcMap
     * and infoMap. middleClickCheckNPC subtracts it again to recover the file id.
     */
    private static final int CLIENT_NPC_ID_START = 1000;

    /**
     * One throttle shared by the rock climb and waterfall notices and the auto-surf request. Each
     * of them waits until 500 ms have passed since the last one of any kind.
     */
    private Instant lastHMRequiredNotificationTime;
    /**
     * Filled only on the test client. It maps tile column, then tile row (bottom-origin), to a
     * warp target, and handleEffects checks it on every step.
     */
    private final Map<Integer, Map<Integer, ToolWarp>> testMapWarps;
    /**
     * Maps tile column, then tile row, to the animation data of that cell. Several cells can share
     * one MapAnimation when they carry the same doorId.
     */
    private final IntMap<IntMap<MapAnimationData>> mapAnimation;
    /**
     * The distinct MapAnimation objects of the current map. The custom renderer draws them after
     * the back layers.
     */
    private final ObjectSet<MapAnimation> animationsOnMap;
    /**
     * Keyed by player database id. Adding a pickaxe disposes the player's previous one, so each
     * player has at most one.
     */
    private final LongMap<PickaxeNpc> pickaxeAnimations;
    /**
     * Speech, sprite and trigger tiles of client NPCs, under the same keys as npcMap.
     * tryTriggerNpc reads it.
     */
    private final LongMap<NPCInfo> infoMap;
    /**
     * Key prompts for client static NPCs that have a non-blank name, keyed by NPC id and rebuilt
     * on every map load.
     */
    private final OrderedMap<Long, PressKeyToInteractPopup> interactPopups;
    /**
     * Run in insertion order on every dialogShown(true) or dialogShown(false) call. Nothing here
     * removes tasks, and re-adding the same Runnable has no effect.
     */
    private final OrderedSet<Runnable> dialogShowTasks;
    private final OrderedSet<Runnable> dialogRemovedTasks;
    /**
     * Each layer field is null when the map has no layer with that exact name, and every reader
     * below tolerates null. A layer with a matching name that is not a tile layer makes
     * loadAllLayers throw on the cast.
     */
    private TiledMapTileLayer collisionLayer, grassLayer, surfLayer, bridgeEntryLayer, bridgeExitLayer, bridgeOverCollisionLayer, bridgeUnderCollisionLayer, ledgesLeft, ledgesRight, ledgesUp, ledgesDown, bikeLedge, rockClimbLayer, waterfallLayer, fishUp, fishDown, fishLeft, fishRight;
    private TiledMap currentMap;
    /**
     * mapHeight and mapWidth are in tiles. topBound and rightBound are the map size in pixels and
     * act as exclusive limits in the collision checks.
     */
    private int mapHeight, mapWidth, mapId, rightBound, topBound;
    /**
     * mapJustLoaded is set on each load and cleared by the first real step. keyboardLock is set
     * while a surf mount or dismount request waits for the server.
     */
    private boolean dialogShown, keyboardLock, mapJustLoaded, needsFlashLight, isDiveMap, skipContrasts, isCaveMap;
    private String mapName;
    /**
     * Set by registerFishingTileActions and run without a null check, so registration must happen
     * before any fishing check or fade completion runs.
     */
    private Runnable onFishingTileStep, onFishingTileLeave;
    /**
     * Indices into currentMap's layer list, rebuilt by initMapLayers for every map and passed
     * straight to renderer.render.
     */
    private int[] bridgeLayers;
    private int[] frontLayer;
    private int[] backLayer;
    /**
     * Read by the custom renderer, so that map animations are drawn only in the back-layer pass.
     */
    private boolean isDrawingBackLayer = true;
    /**
     * Makes sure only the first dynamax NPC darkens the map. It is reset on every map switch and
     * when the invasion ends.
     */
    private boolean isDynamaxInvasionHappening;

    /**
     * Other players, keyed by database id. npcMap holds server NPCs under their server ids, client
     * NPCs from 1000 up, and marks from addTemporaryTriggerMark under the negated map size.
     */
    private final LongMap<EnemyPlayer> enemyMap;
    private final LongMap<Npc> npcMap;
    /**
     * Stored for callers through the getters below; nothing in this class reads them.
     */
    private Instant speechWindowClosingInstant = Instant.now();
    private Instant uiWindowClosingTime = Instant.now();
    /**
     * mapLights holds the ray lights built from the map's light layer, and renderLights walks it
     * to blink chain lights. sounds holds the ambient sound boxes of the current map.
     */
    private final Array<Light> mapLights = new Array<>();
    private final Array<SoundBox> sounds = new Array<>();
    private ShaderBatch batch;
    private final MapMetadataProvider mapMetadataProvider;
    /**
     * Created once in setupLoginMap. Every lighting setup removes all of its lights before adding
     * new ones.
     */
    private RayHandler rayHandler;
    /**
     * Seconds accumulated by renderLights. It drives a four-second blink cycle and is reset to 0
     * each time it passes 4.
     */
    private float lightStateTime;
    private final NetworkService networkService;
    private final MessageFactory messageFactory;
    private final SoundManager soundManager;
    private final AssetLoader assetLoader;
    private final SpeechManager speechManager;
    private boolean mapLoading;
    private OurPlayer ourPlayer;
    /**
     * Light shapes parsed from the map's light layer. They stay between time-of-day changes, so
     * initialiseLights can rebuild ray lights from them with a new distance factor.
     */
    private Array<MapLight> lights = new Array<>();

    /**
     * Taken from the switch or login message and passed to each opponent HUD created afterwards.
     */
    private boolean shouldDrawNames;
    /**
     * Not cleared when the weather changes to NONE; renderParticles draws it only while the
     * current weather names a particle file.
     */
    private ParticleEffect weatherParticle;
    private Weather weather;
    /**
     * Non-null only in flash mode while the player has flash attached. moveOurPlayer keeps it on
     * the player's tile centre each frame.
     */
    private PointLight flashLight;
    /**
     * Warp cells sent by the server for the current map. Their cellY counts rows from the top, the
     * opposite of the renderer's rows.
     */
    private final Array<NetworkProtocol.NetworkMessage.WarpObjectMessage> warpObjectList;
    private OrthogonalTiledMapRenderer renderer;
    private boolean areDynamicLightsEnabled;
    private boolean weatherAndParticlesEnabled;
    private DayNightCycleType dayNightCycleType;
    /**
     * Ids of NPCs that Strength can push. They are replaced on each successful Strength message
     * and cleared on a map switch.
     */
    private final IntSet strengthNpcs;
    /**
     * True while the fishing button is considered shown, so that onFishingTileStep and
     * onFishingTileLeave each run once per change rather than on every check.
     */
    private boolean isFishingButtonShown = false;
    /**
     * Copy of the camera's combined matrix, written by setCombinedMatrix.
     */
    final Matrix4 combined = new Matrix4();
    private final ParticleManager particleManager;
    /**
     * Nearest filtering for the non-atlas fallback loader used in loadMap.
     */
    private final TmxMapLoader.Parameters mapTextureParameters;
    /** world coordinates for left of viewport **/
    float x1;
    /** world coordinates for right of viewport **/
    float x2;
    /** world coordinates for bottom of viewport **/
    float y1;
    /** world coordinates for top of viewport **/
    float y2;
    private final LocaleService localeService;
    private boolean isIndoorMap;

    /**
     * Set through setHudManager. handleEffects calls it after a test-client warp, so it must be
     * set before such a warp.
     */
    private HUDManager hudManager;

    /**
     * The asset loader comes from the injector rather than from a parameter. The constructor also
     * writes static state: the dusk and dawn colours drop to 0.1 alpha and the fixed map ids join
     * MAPS_WITH_OPACITY. Both changes give the same result if another instance is built.
     */
    @Inject
    public DefaultMapManager(MapMetadataProvider mapMetadataProvider, StaticClientNpcService clientNpcService, NetworkService networkService, MessageFactory messageFactory, SoundManager soundManager,
            SpeechManager speechManager) {
        this.clientNpcService = clientNpcService;
        this.testMapWarps = new HashMap<>();
        this.strengthNpcs = new IntSet();
        this.mapAnimation = new IntMap<>();
        this.animationsOnMap = new ObjectSet<>();
        this.pickaxeAnimations = new LongMap<>();
        this.interactPopups = new OrderedMap<>();
        this.dialogShowTasks = new OrderedSet<>();
        this.dialogRemovedTasks = new OrderedSet<>();
        this.infoMap = new LongMap<>();
        this.enemyMap = new LongMap<>();
        this.npcMap = new LongMap<>();
        this.mapMetadataProvider = mapMetadataProvider;
        this.networkService = networkService;
        this.messageFactory = messageFactory;
        this.soundManager = soundManager;
        this.assetLoader = ClientModule.getInjector().getMainAssetLoader();
        this.speechManager = speechManager;
        this.mapLoading = false;
        warpObjectList = new Array<>();
        mapTextureParameters = new TmxMapLoader.Parameters();
        mapTextureParameters.textureMagFilter = Texture.TextureFilter.Nearest;
        mapTextureParameters.textureMinFilter = Texture.TextureFilter.Nearest;
        particleManager = new ParticleManager(new Queue<>());
        localeService = LocaleService.COMMON;
        lastHMRequiredNotificationTime = Instant.now();
        DUSK_COLOR.set(DUSK_COLOR.r, DUSK_COLOR.g, DUSK_COLOR.b, 0.1f);
        DAWN_COLOR.set(DAWN_COLOR.r, DAWN_COLOR.g, DAWN_COLOR.b, 0.1f);
        ATLAS_PARAMETER.textureMagFilter = Texture.TextureFilter.Nearest;
        ATLAS_PARAMETER.textureMinFilter = Texture.TextureFilter.Nearest;
        MAPS_WITH_OPACITY.addAll(4190002, 4530003, 4580012, 4600002, 4640004, 4640003, 4190001, 4530002, 477, 4560001,
                4570001, 4580001, 4590001, 4600001, 4640002, 4640001, 4560002, 5870001, 5870002, 5870003);
    }

    @Override
    public String getMapName() {
        return mapName;
    }

    @Override
    public String getTranslatedMapName() {
        // Looks up a display name for the current mapName through the metadata provider.
        return mapMetadataProvider.getTranslatedName(mapName);
    }

    private void removeEffectsAndDispose() {
    }

    @Override
    public void setMapLoading(boolean mapLoading) {
        this.mapLoading = mapLoading;
    }

    @Override
    public boolean isMapLoading() {
        return mapLoading;
    }

    /**
     * Applies or removes one outfit piece on an opponent. Opponents not on this map are ignored,
     * and update types other than APPLY and REMOVE do nothing.
     */
    @Override
    public void handlePaperDollActionMessageOpp(NetworkProtocol.NetworkMessage.OpponentPaperDollActionMessage paperDollActionMessageOpp) {
        EnemyPlayer player = this.enemyMap.get(paperDollActionMessageOpp.getPlayerId());
        if (player != null) {
            switch (paperDollActionMessageOpp.getPaperDollUpdateType()) {
                case APPLY:
                    player.addPaperDoll(paperDollActionMessageOpp.getPaperDollId());
                    break;
                case REMOVE:
                    player.removePaperDoll(paperDollActionMessageOpp.getPaperDollId());
                    break;
            }
        }

    }

    /**
     * Removals are applied before additions, so an id that appears in both lists ends up applied.
     */
    @Override
    public void handlePaperDollActionMessageOpp(NetworkProtocol.NetworkMessage.BulkPaperDollUpdateMessageOpp bulkPaperDollUpdateMessageOpp) {
        EnemyPlayer player = this.enemyMap.get(bulkPaperDollUpdateMessageOpp.getPlayerId());
        if (player != null) {
            for (int removedPaperDoll: bulkPaperDollUpdateMessageOpp.getPaperdollsRemovedList()) {
                player.removePaperDoll(removedPaperDoll);
            }
            for (int addedPaperDoll: bulkPaperDollUpdateMessageOpp.getPaperdollsAddedList()) {
                player.addPaperDoll(addedPaperDoll);
            }
        }
    }

    /**
     * Stores the flags that renderLights and renderParticles read each frame. Lights already in
     * the ray handler are left as they are.
     */
    @Override
    public void updateGraphicsSettings(boolean isDynamicLightsEnabled, boolean isWeatherAndParticlesEnabled) {
        this.areDynamicLightsEnabled = isDynamicLightsEnabled;
        this.weatherAndParticlesEnabled = isWeatherAndParticlesEnabled;
    }

    @Override
    public void showDisasterLights(Runnable createLightRunnable) {
        createLightRunnable.run();
    }

    /**
     * Places a placeholder server NPC on tile (posX, posY) at pixel position (posX*32, posY*32).
     * Its key is the negated npcMap size; with three NPCs loaded, for example, it is stored under
     * -3.
     */
    @Override
    public void addTemporaryTriggerMark(int posX, int posY, OrthographicCamera gameCamera, Stage mainStage, Stage secondaryStage) {
        this.npcMap.put(npcMap.size * -1L, new NetworkNpcPlayer.DefaultServerNpc("", npcMap.size * -1L, new Vector2(posX * TILE_WIDTH, posY * TILE_HEIGHT), NetworkProtocol.NetworkMessage.Direction.DOWN, secondaryStage, 1387, null, gameCamera));
    }

    /**
     * Removes and disposes each entry with a negative key. The non-negative ids used by server and
     * client NPCs are left alone.
     */
    @Override
    public void removeTemporaryTriggers() {
        for (LongMap.Entry<Npc> entry: npcMap.entries()) {
            if (entry.key < 0) {
                npcMap.remove(entry.key).dispose();
            }
        }
    }


    /**
     * Rebuilds the opponent's party leader from the dex number, shiny flag, particle id and alpha
     * flag in the message. Opponents not on this map are ignored.
     */
    @Override
    public void updateFollowingPokemon(NetworkProtocol.NetworkMessage.FollowingPokeChangeMessage followingPokeChangeMessage) {
        EnemyPlayer player = this.enemyMap.get(followingPokeChangeMessage.getPlayerId());
        if (player != null) {
            NetworkProtocol.NetworkMessage.FollowingPokemon followingPokemon = followingPokeChangeMessage.getFollowingPokemon();
            player.setupPartyLeader(followingPokemon.getPokedexNumber(), followingPokemon.getShiny(), followingPokemon.getParticleId(), followingPokemon.getAlpha());
        }
    }

    /**
     * Applies one logo id to every listed player on this map. When the message has no logo id,
     * null is passed, which removes the logo.
     */
    @Override
    public void updateCrewLogo(NetworkProtocol.NetworkMessage.CrewLogoUpdateForOtherPlayersMessage crewLogoUpdateMessage) {
        for (long playerId: crewLogoUpdateMessage.getPlayerIdsList()) {
            EnemyPlayer player = this.enemyMap.get(playerId);
            if (player != null) {
                player.updateCrewLogoOnHUD(crewLogoUpdateMessage.hasCrewLogoId() ? Integer.valueOf(crewLogoUpdateMessage.getCrewLogoId()) : null);
            }
        }
    }

    /**
     * The emote target is our player when the id matches our database id, and otherwise an
     * opponent on this map. Unknown ids are ignored.
     */
    @Override
    public void handleAddEmoteOverPlayerMessage(NetworkProtocol.NetworkMessage.AddEmoteOverPlayerMessage message) {
        Emotional emotional;
        if (message.getPlayerId() == ourPlayer.getDatabaseId()) {
            emotional = ourPlayer;
        } else {
            emotional = enemyMap.get(message.getPlayerId());
        }
        if (emotional != null) {
            emotional.showMood(new MoodRequest(message.getEmoteId(), message.getPackId(), 60));
        }
    }

    /**
     * Same routing as handleAddEmoteOverPlayerMessage, but with the wild-encounter mood request
     * and its atlas and rotation values.
     */
    @Override
    public void handleWildEncounterEmoteMessage(NetworkProtocolV2.NetworkMessageV2.WildEncounterEmoteMessage message) {
        if (message.getPlayerId() == ourPlayer.getDatabaseId()) {
            ourPlayer.showMood(new WildEncounterMoodRequest(message.getEmoteNumber(), message.getAtlasId(), 9999, message.getRotate()));
        } else {
            EnemyPlayer player = enemyMap.get(message.getPlayerId());
            if (player != null) {
                player.showMood(new WildEncounterMoodRequest(message.getEmoteNumber(), message.getAtlasId(), 9999, message.getRotate()));
            }
        }
    }

    /**
     * Clears the mood of our player or of the matching opponent; unknown ids are ignored.
     */
    @Override
    public void handleRemoveBattleEmoteMessage(NetworkProtocolV2.NetworkMessageV2.RemoveBattleEmoteMessage message) {
        if (message.getPlayerId() == ourPlayer.getDatabaseId()) {
            ourPlayer.clearMood();
        } else {
            EnemyPlayer player = enemyMap.get(message.getPlayerId());
            if (player != null) {
                player.clearMood();
            }
        }
    }

    /**
     * Moves every HUD element and key prompt to follow its entity. renderPlayersAndUI calls it
     * last, after the camera has been placed for the frame.
     */
    @Override
    public void positionSecondaryStageUI(OrthographicCamera gameCamera) {
        for (EnemyPlayer player: this.enemyMap.values()) {
            player.positionHUDElements(gameCamera);
        }
        for (Npc player: this.npcMap.values()) {
            player.positionHUDElements(gameCamera);
        }
        ourPlayer.positionHUDElements(gameCamera);

        for (PressKeyToInteractPopup popup: interactPopups.values()) {
            popup.positionDialog(gameCamera);
        }
    }

    @Override
    public int getMapId() {
        return mapId;
    }

    /**
     * Region of the current map as given by the metadata provider.
     */
    @Override
    public PBORegion getRegion() {
        return mapMetadataProvider.get(mapId).region;
    }

    /**
     * Rebuilds all per-map state for a server-ordered map switch, reusing the renderer, ray
     * handler and ourPlayer created by setupLoginMap. mapLoading is set here and never cleared, so
     * the caller must call setMapLoading(false) when ready, as the test warp in handleEffects
     * does. Until then movement and drawing are skipped.
     */
    @Override
    public void setupNewMap(NetworkProtocol.NetworkMessage.SwitchMapMessage switchMapMessage, Stage stage, Stage secondaryStage, OrthographicCamera gameCamera) {
        this.mapLoading = true;
        this.isDynamaxInvasionHappening = false;
        // Movement stays locked until the fade overlay's runnable below unlocks it.
        this.ourPlayer.canProceed(false);
        // Every new map starts with our player over the bridge.
        this.ourPlayer.setOverBridge(true);
        this.ourPlayer.resetHMApplied();
        strengthNpcs.clear();
        removeEffectsAndDispose();
        // Clearing the secondary stage drops the HUD widgets and key prompts of the old map before
        // the entities that own them are disposed.
        secondaryStage.clear();
        this.ourPlayer.showNameAndTitleLabel();
        for (LongMap.Entry<EnemyPlayer> entry: enemyMap) {
            entry.value.dispose();
        }
        enemyMap.clear();
        for (LongMap.Entry<Npc> entry: npcMap) {
            entry.value.dispose();
        }
        npcMap.clear();
        // The old map is disposed through the renderer, which keeps pointing at it until setMap
        // below.
        renderer.getMap().dispose();

        mapId = switchMapMessage.getMapId();
        currentMap = loadMap(mapId);
        renderer.setMap(currentMap);
        mapName = mapMetadataProvider.getMapName(mapId);
        // Must come before the bounds, layer indices, NPC loading and warp particles, which all
        // depend on mapWidth or mapHeight.
        loadProperties();
        checkAndUpdateMapsWithOpacity();
        topBound = mapHeight * TILE_HEIGHT;
        rightBound = mapWidth * TILE_WIDTH;
        loadAllLayers();
        List<Integer> frontLayers = new ArrayList<>();
        List<Integer> backLayers = new ArrayList<>();
        List<Integer> bridgeLayers = new ArrayList<>();
        // Converts the index lists into the int arrays that renderer.render takes.
        initMapLayers(frontLayers, backLayers, bridgeLayers);
        frontLayer = ArrayUtils.toPrimitive(frontLayers.toArray(new Integer[0]));
        backLayer = ArrayUtils.toPrimitive(backLayers.toArray(new Integer[0]));
        this.bridgeLayers = ArrayUtils.toPrimitive(bridgeLayers.toArray(new Integer[0]));
        // isIndoorMap must be set before initMapLighting, which reads it.
        isIndoorMap = isIndoorMap(currentMap);
        isCaveMap = isCave(currentMap);
        skipContrasts = isSkipContrasts(currentMap);

        // Only parses light shapes. The ray lights themselves are built by the TimeOfDay call at
        // the end of this method.
        initMapLighting();
        this.ourPlayer.clearMovementQueue();
        this.ourPlayer.updatePartyLeaderPosition();
        // Treated as pixel coordinates, just as the test warp in handleEffects builds them from
        // tile values times 32.
        this.ourPlayer.getPosition().x = switchMapMessage.getPosX();
        this.ourPlayer.getPosition().y = switchMapMessage.getPosY();
        this.weather = Weather.getById(switchMapMessage.getMapWeatherId());
        if (this.weather != Weather.NONE && StringUtils.isNotBlank(this.weather.getParticleFileName())) {
            this.weatherParticle = assetLoader.get(weather.getParticleFileName(), ParticleEffect.class);
            // Starts the effect at the top centre of the screen; renderParticles moves it to the
            // camera every frame.
            this.weatherParticle.setPosition(Gdx.graphics.getWidth() / 2.0f, Gdx.graphics.getHeight());
            this.weatherParticle.start();
        }
        this.ourPlayer.setMapId(switchMapMessage.getMapId());
        networkService.sendTcp(messageFactory.getMapLoadedMessage(this.ourPlayer.getMapId()));
        // Must come before initParticles, because setWarpLayer disposes all particles before
        // creating the warp ones; map particles created earlier would be lost.
        setWarpLayer(switchMapMessage.getWarpObjectsList());
        initParticles();
        initSounds();
        initMapAnimations();
        this.soundManager.stopWeatherMusic();
        this.soundManager.setWeatherSoundEffect(this.weather);
        stopCurrentMusicAndPlayBackgroundMusic();
        // Lets the first turn or step leave the arrival tile even when it is a warp cell, where
        // shouldMoveDueToWarp would refuse.
        this.mapJustLoaded = true;
        this.ourPlayer.canProceed(false);
        initNpcInfo(secondaryStage, this.ourPlayer, gameCamera);

        speechManager.loadSpeechesForMap(mapId, this.ourPlayer);

        // A full-screen image fades out over 1.1 s. After that the runnable unlocks movement and
        // rechecks the fishing tile, and the overlay removes itself.
        Table table = new VisTable();
        table.setFillParent(true);
        table.setBackground(new TextureRegionDrawable(new TextureRegion(assetLoader.get("assets/ui/map_change.png", Texture.class))));

        RunnableAction runnableAction = new RunnableAction();
        stage.addActor(table);

        runnableAction.setRunnable(() -> {
            this.ourPlayer.canProceed(true);
            checkAndUpdateFishingStep();
        });
        table.addAction(Actions.sequence(Actions.fadeOut(1.1f), new SequenceAction(runnableAction, Actions.removeActor())));
        shouldDrawNames = switchMapMessage.getDrawNameLabels();
        // Puts the door or animation on the arrival tile into its static state.
        setStaticAnimation((int) (this.ourPlayer.getPosition().x / TILE_WIDTH), (int) (this.ourPlayer.getPosition().y / TILE_HEIGHT));
        playAmbientSound((int) this.ourPlayer.getPosition().x, (int) this.ourPlayer.getPosition().y);
        // Builds the actual lights for the current time of day, which needs the light shapes,
        // flags and ourPlayer position set above.
        TimeOfDay.getCurrentTimeOfDay().getEnvironmentAndSetMapLights(this);
    }

    /**
     * First map setup after login. It creates the ray handler, shader batch and renderer that all
     * later calls reuse, and stores ourPlayer. Unlike setupNewMap it clears mapLoading itself,
     * loads the common speeches, and neither disposes old entities nor sends a map-loaded message.
     */
    @Override
    public void setupLoginMap(NetworkProtocol.NetworkMessage.LoginSuccessMessage loginSuccessMessage, OurPlayer ourPlayer, Stage stage, OrthographicCamera gameCamera, Stage secondaryStage) {
        this.mapLoading = true;
        GraphicsSettingsData graphicsSettingsData = GraphicsSettingsIO.INSTANCE.loadSettingsFromJson();
        this.areDynamicLightsEnabled = graphicsSettingsData.getDynamicLights();
        this.weatherAndParticlesEnabled = graphicsSettingsData.getParticleWeather();
        // A static setting, applied before the handler is created.
        RayHandler.setGammaCorrection(true);
        // In this class the Box2D world only backs the RayHandler; no bodies are added to it.
        this.rayHandler = new RayHandler(new World(new Vector2(0, -9.81f), true));
        this.ourPlayer = ourPlayer;
        mapId = loginSuccessMessage.getMapId();
        BitmapFont userFont = new BitmapFont();
        userFont.getData().setScale(.7f);
        userFont.setColor(Color.ORANGE);
        BitmapFont adminFont = new BitmapFont();
        adminFont.getData().setScale(.7f);
        adminFont.setColor(Color.GOLD);
        BitmapFont ownerFont = new BitmapFont();
        ownerFont.getData().setScale(.7f);
        ownerFont.setColor(Color.BLACK);

        currentMap = loadMap(mapId);
        mapName = mapMetadataProvider.getMapName(mapId);
        loadProperties();
        checkAndUpdateMapsWithOpacity();
        setWarpLayer(loginSuccessMessage.getWarpObjectsList());
        topBound = mapHeight * TILE_HEIGHT;
        rightBound = mapWidth * TILE_WIDTH;
        // A shader that fails to compile only prints its log; loading continues.
        this.batch = new ShaderBatch(4000);
        if (!batch.isCompiled) {
            System.err.println(batch.log);
        }
        AccessibilityShaderManager accessibilityManager = ClientModule.getInstance(AccessibilityShaderManager.class);

        batch.setAccessibilityMode(accessibilityManager.getCurrentMode());
        // Created after the batch, because the renderer draws through it.
        renderer = createCustomRenderer();
        loadAllLayers();
        List<Integer> frontLayers = new ArrayList<>();
        List<Integer> backLayers = new ArrayList<>();
        List<Integer> bridgeLayers = new ArrayList<>();
        initMapLayers(frontLayers, backLayers, bridgeLayers);
        frontLayer = ArrayUtils.toPrimitive(frontLayers.toArray(new Integer[0]));
        backLayer = ArrayUtils.toPrimitive(backLayers.toArray(new Integer[0]));
        this.bridgeLayers = ArrayUtils.toPrimitive(bridgeLayers.toArray(new Integer[0]));
        isIndoorMap = isIndoorMap(currentMap);
        isCaveMap = isCave(currentMap);
        skipContrasts = isSkipContrasts(currentMap);

        initMapLighting();
        initParticles();
        initSounds();
        initMapAnimations();
        this.weather = Weather.getById(loginSuccessMessage.getMapWeatherId());
        if (this.weather != Weather.NONE && StringUtils.isNotBlank(this.weather.getParticleFileName())) {
            this.weatherParticle = assetLoader.get(weather.getParticleFileName(), ParticleEffect.class);
            this.weatherParticle.setPosition(Gdx.graphics.getWidth() / 2.0f, Gdx.graphics.getHeight());
            this.weatherParticle.start();
        }
        this.ourPlayer.setMapId(mapId);
        this.mapJustLoaded = true;
        this.soundManager.setWeatherSoundEffect(this.weather);
        stopCurrentMusicAndPlayBackgroundMusic();
        // mapLoading clears here, but movement stays locked by canProceed(false) until the fade
        // below finishes.
        this.mapLoading = false;
        this.ourPlayer.canProceed(false);
        initNpcInfo(secondaryStage, ourPlayer, gameCamera);

        speechManager.loadSpeechesForMap(mapId, this.ourPlayer);
        speechManager.loadCommonSpeeches(this.ourPlayer);

        Table table = new VisTable();
        table.setFillParent(true);
        table.setBackground(new TextureRegionDrawable(new TextureRegion(assetLoader.get("assets/ui/map_change.png", Texture.class))));

        RunnableAction runnableAction = new RunnableAction();
        stage.addActor(table);

        runnableAction.setRunnable(() -> {
            this.ourPlayer.canProceed(true);
        });
        table.addAction(Actions.sequence(Actions.fadeOut(1.1f), new SequenceAction(runnableAction, Actions.removeActor())));
        shouldDrawNames = loginSuccessMessage.getDrawNameLabels();
        setStaticAnimation((int) (ourPlayer.getPosition().x / TILE_WIDTH), (int) (ourPlayer.getPosition().y / TILE_HEIGHT));
        updateMountLightsIfNeeded();
        playAmbientSound((int) this.ourPlayer.getPosition().x, (int) this.ourPlayer.getPosition().y);
        TimeOfDay.getCurrentTimeOfDay().getEnvironmentAndSetMapLights(this);
    }

    /**
     * Tries the atlas loader first. On any exception it reports a client-side exception message
     * with the stack trace to the server over TCP, then loads the same file with the plain loader
     * and nearest filtering. An exception from that fallback propagates to the caller.
     */
    private TiledMap loadMap(int mapId) {
        try {
            return new CustomAtlasTiledMapLoader().load(MAPS_LOCATION_BASE + mapId + ".blaze");
        } catch (Exception e) {
            ClientModule.getNetworkService().sendTcp(NetworkProtocol.NetworkMessage.newBuilder().setType(NetworkProtocol.NetworkMessage.Type.ClientSideException).setClientSideExceptionMessage(NetworkProtocol.NetworkMessage.ClientSideExceptionMessage.newBuilder().setPlatform(Gdx.app.getType().toString()).setMessage("Could not load ATLAS MAP " + mapId + ". Error: " + ExceptionUtils.getStackTrace(e)).build()).build());
            return new CustomTiledMapLoader().load(MAPS_LOCATION_BASE + mapId + ".blaze", mapTextureParameters);
        }
    }

    /**
     * Adds the current map id to the static MAPS_WITH_OPACITY set when any layer's opacity is
     * below 1. Maps already in the set are skipped.
     */
    private void checkAndUpdateMapsWithOpacity() {
        if (currentMap == null) {
            return;
        }

        if (MAPS_WITH_OPACITY.contains(mapId)) {
            return;
        }
        //Remember maps that contain a partly transparent layer
        boolean hasOpacityLayer = false;
        for (MapLayer layer: currentMap.getLayers()) {
            if (layer.getOpacity() < 1) {
                hasOpacityLayer = true;
                break;
            }
        }
        if (hasOpacityLayer) {
            MAPS_WITH_OPACITY.add(mapId);
        }
    }

    /**
     * Chooses the map's music, or the surf track when our player surfs where
     * needsToPlaySurfMusicHere allows it. Playback restarts and caches clear only when that name
     * differs, ignoring case, from the track playing now, so maps that share music keep playing
     * without a break.
     */
    private void stopCurrentMusicAndPlayBackgroundMusic() {
        String soundName = mapMetadataProvider.getBackgroundMusic(mapId);
        if (ourPlayer.isSurfing() && needsToPlaySurfMusicHere()) {
            soundName = SURF_MUSIC;
        }
        if (!soundName.equalsIgnoreCase(soundManager.getBackgroundSoundName())) {
            soundManager.stopBackgroundMusic();
            soundManager.clearMapMusicAndCryCache();
            soundManager.playBackgroundMusic(soundName);
        }
    }

    /**
     * Returns the negation of the "contrasts" property, which defaults to true. A string "false"
     * therefore gives true (skip contrasts), and a missing property gives false. A property stored
     * as a Boolean makes the String read throw ClassCastException and is read as a Boolean
     * instead.
     */
    private boolean isSkipContrasts(TiledMap tiledMap) {
        boolean isSkipContrast;
        try {
            String contrastString = tiledMap.getProperties().get("contrasts", "true", String.class);
            isSkipContrast = Boolean.parseBoolean(contrastString);
        } catch (ClassCastException cce) {//property stored as a boolean
            return !tiledMap.getProperties().get("contrasts", true, Boolean.class);
        }
        return !isSkipContrast;
    }

    /**
     * Updates the opponent's surf state, then turns its headlights on again if the current
     * environment calls for them.
     */
    @Override
    public void handleUpdateSurfOnOpponentMessage(NetworkProtocol.NetworkMessage.UpdateSurfingOnOpponentMessage updateSurfingOnOpponentMessage) {
        EnemyPlayer player = this.enemyMap.get(updateSurfingOnOpponentMessage.getPlayerId());
        if (player != null) {
            player.updateSurfing(updateSurfingOnOpponentMessage.getSurfDetailMessage());
            updateMountLightsIfNeeded(player);
        }

    }

    /**
     * Moves the opponent above the bridge and turns its headlights on again where the environment
     * needs them.
     */
    @Override
    public void setOpponentOverBridge(long playerId) {
        EnemyPlayer player = this.enemyMap.get(playerId);
        if (player != null) {
            player.setOverBridge(true);
            updateMountLightsIfNeeded(player);
        }
    }

    /**
     * Moves the opponent under the bridge; handleDayEnvironment turns its lights off there.
     */
    @Override
    public void setOpponentUnderBridge(long playerId) {
        EnemyPlayer player = this.enemyMap.get(playerId);
        if (player != null) {
            player.setOverBridge(false);
            player.handleDayEnvironment();
        }
    }

    @Override
    public void updateHeadLightsForPlayer() {
        updateMountLightsIfNeeded();
    }

    /**
     * Branch order matters. Halloween maps always get the dark red-lamp setup, flash maps get the
     * flash setup, caves get dark ambient, GYM7_HOENN gets indoor lights, and only the remaining
     * maps get day lighting. Clearing flashLight first keeps moveOurPlayer from moving a light
     * that removeAll has discarded.
     */
    @Override
    public void showDay() {
        this.flashLight = null;
        dayNightCycleType = DayNightCycleType.DAY;
        if (isHalloweenMap()) {
            setupDarkEnvironment(NIGHT_LIGHT_FACTOR, HALLOWEEN_COLOR);
            return;
        }
        if (needsFlashLight) {
            addFlashLight();
        } else if (isCave(currentMap)) {
            setupDarkEnvironment(NIGHT_LIGHT_FACTOR, CAVE_COLOR);
        } else if (mapId == GYM7_HOENN) {
            setUpIndoorWithLights(NIGHT_LIGHT_FACTOR);
        } else {
            setupDayLights();
        }
    }

    /**
     * Removes every light in the handler, including headlights, and sets a black ambient. The
     * flash light is added only if our player already has flash attached; otherwise
     * attachLightToPlayer adds it later.
     */
    private void addFlashLight() {
        mapLights.clear();
        rayHandler.removeAll();
        rayHandler.setShadows(true);
        RayHandler.useDiffuseLight(true);
        rayHandler.setAmbientLight(Color.BLACK);
        if (ourPlayer.isFlashAttached()) {
            initFlashLight();
        }
    }

    /**
     * A 10-ray white point light of radius 180, centred on our player's tile at position plus 16.
     */
    private void initFlashLight() {
        this.flashLight = new PointLight(rayHandler, 10, Color.WHITE, 180, ourPlayer.getPosition().x + 16, ourPlayer.getPosition().y + 16);
    }

    /**
     * Adds the flash light when flash is used on a flash map and no flash light exists yet.
     */
    @Override
    public void attachLightToPlayer() {
        if (this.needsFlashLight && this.flashLight == null) {
            initFlashLight();
        }
    }

    /**
     * Halloween maps override the night colour; other maps go through showDark with the full night
     * factor.
     */
    @Override
    public void showNight() {
        this.dayNightCycleType = DayNightCycleType.NIGHT;
        if (isHalloweenMap()) {
            setupDarkEnvironment(NIGHT_LIGHT_FACTOR, HALLOWEEN_COLOR);
            return;
        }
        showDark(NIGHT_LIGHT_FACTOR, NIGHT_COLOR);
    }

    @Override
    public void showDusk() {
        this.dayNightCycleType = DayNightCycleType.DUSK;
        if (isHalloweenMap()) {
            setupDarkEnvironment(NIGHT_LIGHT_FACTOR, HALLOWEEN_COLOR);
            return;
        }
        showDark(DUSK_LIGHT_FACTOR, DUSK_COLOR);
    }

    @Override
    public void showDawn() {
        this.dayNightCycleType = DayNightCycleType.DAWN;
        if (isHalloweenMap()) {
            setupDarkEnvironment(NIGHT_LIGHT_FACTOR, HALLOWEEN_COLOR);
            return;
        }
        showDark(DAWN_LIGHT_FACTOR, DAWN_COLOR);
    }

    /**
     * Flash and cave maps use their own setups whatever the time. Indoor maps stay day-lit except
     * GYM7_HOENN, and only outdoor maps get the given distance factor and ambient colour. Dusk,
     * for example, gives lamps 0.8 of their distance with DUSK_COLOR ambient.
     */
    private void showDark(float lightDistance, Color color) {
        this.flashLight = null;
        if (needsFlashLight) {
            addFlashLight();
        } else if (isCave(currentMap)) {
            setupDarkEnvironment(NIGHT_LIGHT_FACTOR, CAVE_COLOR);
        } else if (isIndoorMap) {
            if (mapId == GYM7_HOENN) {
                setUpIndoorWithLights(NIGHT_LIGHT_FACTOR);
            } else {
                setupDayLights();
            }
        } else {
            setupDarkEnvironment(lightDistance, color);
        }
    }

    /**
     * Removes all lights, turns shadows off and lets each player switch to its day state, which
     * turns off headlights.
     */
    private void setupDayLights() {
        rayHandler.removeAll();
        mapLights.clear();
        rayHandler.setShadows(false);
        for (EnemyPlayer player: enemyMap.values()) {
            player.handleDayEnvironment();
        }
        ourPlayer.handleDayEnvironment();
        if (weather != null && weather != Weather.RAIN && !isIndoorMap && Gdx.app.getType() == Application.ApplicationType.Desktop) {
            removeEffectsAndDispose();
            handleLenseFlare();
        }
    }

    private void handleLenseFlare() {
    }

    private void addHalloweenVfsEffects() {
    }

    /**
     * Rebuilds the map lamps with the given distance factor, tints the ambient with the given
     * colour, and then turns on headlights for every player where updateMountLightsIfNeeded allows
     * it.
     */
    private void setupDarkEnvironment(float lightGamma, Color color) {
        rayHandler.removeAll();
        initialiseLights(lightGamma);
        rayHandler.setShadows(true);
        RayHandler.useDiffuseLight(true);
        rayHandler.setAmbientLight(color);
        for (EnemyPlayer enemyPlayer: enemyMap.values()) {
            updateMountLightsIfNeeded(enemyPlayer);
        }
        updateMountLightsIfNeeded();
        if (isHalloweenMap()) {
            if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
                removeEffectsAndDispose();
                addHalloweenVfsEffects();
            }
        }
    }

    /**
     * Same as setupDarkEnvironment, but with the ambient fixed to DUSK_COLOR.
     */
    private void setUpIndoorWithLights(float lightGamma) {
        rayHandler.removeAll();
        initialiseLights(lightGamma);
        rayHandler.setShadows(true);
        RayHandler.useDiffuseLight(true);
        rayHandler.setAmbientLight(DUSK_COLOR);
        for (EnemyPlayer enemyPlayer: enemyMap.values()) {
            updateMountLightsIfNeeded(enemyPlayer);
        }
        updateMountLightsIfNeeded();
        if (isHalloweenMap()) {
            if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
                removeEffectsAndDispose();
                addHalloweenVfsEffects();
            }
        }
    }

    /**
     * Rebuilds mapLights from the parsed shapes; the caller has already removed the old ray
     * lights. Lamps and boundary lights turn red on Halloween maps, and every light is static.
     */
    private void initialiseLights(float distanceFactor) {
        mapLights.clear();
        for (MapLight mapLight: lights) {
            if (mapLight instanceof LampLight) {
                LampLight light = (LampLight) mapLight;
                Color lightColor = isHalloweenMap() ? Color.RED : Color.valueOf(light.hex);
                // Radii are floored at 10. A lamp with distance 30 at dusk factor 0.8 gets an
                // inner radius of 24 and an outer radius of 24*6 = 144; at factor 0.1 both would
                // fall to the floor of 10.
                PointLight innerLight = new PointLight(rayHandler, 20, lightColor, (int) Math.max(10, light.distance * distanceFactor), light.posX, light.posY);
                PointLight outerLight = new PointLight(rayHandler, 10, lightColor, (int) Math.max(10, light.distance * distanceFactor * 6), light.posX, light.posY);
                innerLight.setStaticLight(true);
                outerLight.setStaticLight(true);
                mapLights.add(innerLight);
                mapLights.add(outerLight);
            }
            if (mapLight instanceof BoundaryLight) {
                BoundaryLight light = (BoundaryLight) mapLight;
                Color lightColor = isHalloweenMap() ? Color.RED : Color.valueOf(light.hex);
                // Radius is floored at 5. Polygon boundary lights never set a distance, so theirs
                // is 0 and the radius comes out as 5.
                BlinkableChainLight chainLight = new BlinkableChainLight(rayHandler, 20, lightColor, (int) Math.max(5, light.distance * distanceFactor), 1, light.vertices, light.blink);
                chainLight.setStaticLight(true);
                mapLights.add(chainLight);
            }
            if (mapLight instanceof MiningLight) {
                MiningLight light = (MiningLight) mapLight;
                // A 3-ray white cone placed at the polygon's origin. Its direction comes from the
                // field named coneDegree, which holds the computed direction angle, and the cone
                // size is fixed at 30.
                ConeLight coneLight = new ConeLight(rayHandler, 3, Color.WHITE, light.distance, light.center.x, light.center.y, light.coneDegree, 30);
                coneLight.setStaticLight(true);
                coneLight.setXray(true);
                mapLights.add(coneLight);
            }
        }
    }


    /**
     * Width and height must be present as Integers, or unboxing fails. The dive flag needs both
     * the key and the string value "true".
     */
    private void loadProperties() {
        mapWidth = currentMap.getProperties().get(WIDTH, Integer.class);
        mapHeight = currentMap.getProperties().get(HEIGHT, Integer.class);
        needsFlashLight = currentMap.getProperties().containsKey(NEEDS_FLASH);
        isDiveMap = currentMap.getProperties().containsKey("dive") && Boolean.parseBoolean(currentMap.getProperties().get("dive", String.class));
    }

    /**
     * Sorts layer indices into three lists. Names containing "WalkBehind", "Walkbehind" or
     * "walkbehind" are front layers drawn over players, an exact "BridgeLayer" (ignoring case) is
     * a bridge layer, and names containing any technical layer name are skipped. Everything else
     * is a back layer. A layer named "SurfEdges", for example, is skipped because it contains
     * "Surf", while "Grass" and the ledge layers are drawn as back layers.
     */
    private void initMapLayers(List<Integer> frontLayers, List<Integer> backLayers, List<Integer> bridgeLayers) {
        int i = 0;
        for (MapLayer layer: currentMap.getLayers()) {
            if (layer.getName().contains("WalkBehind") || layer.getName().contains("Walkbehind") || layer.getName().contains("walkbehind")) {
                frontLayers.add(i);
                i++;
                continue;
            }
            if (layer.getName().equalsIgnoreCase(BRIDGE_LAYER)) {
                bridgeLayers.add(i);
                i++;
                continue;
            }
            if (layer.getName().contains(LIGHT_LAYER) || layer.getName().contains(TRIGGER_LAYER) || layer.getName().contains(WARP_LAYER) || layer.getName().contains(SOUND_LAYER) || layer.getName()
                    .contains(PARTICLE_LAYER) || layer.getName().contains(COLLISION_LAYER) || layer.getName().contains(SURF_LAYER) || layer.getName().contains(FISH_DOWN) || layer.getName()
                    .contains(FISH_UP) || layer.getName().contains(FISH_LEFT) || layer.getName().contains(FISH_RIGHT) || layer.getName().contains(BRIDGE_ENTRY_EXIT_LAYER) || layer.getName()
                    .contains(BRIDGE_EXIT_EXIT_LAYER) || layer.getName().contains(BRIDGE_OVER_COLLISION_LAYER) || layer.getName().contains(BRIDGE_UNDER_COLLISION_LAYER)) {
                i++;
                continue;
            }
            backLayers.add(i);
            i++;
        }
    }

    /**
     * Adds each opponent or server NPC in the list through the single-message overload.
     */
    @Override
    public void addEnemyPlayer(List<NetworkProtocol.NetworkMessage.EnemyInitMessage> enemyInitMessages, Stage secondaryStage, OrthographicCamera gameCamera) {
        for (NetworkProtocol.NetworkMessage.EnemyInitMessage enemyInitMessage: enemyInitMessages) {
            this.addEnemyPlayer(gameCamera, enemyInitMessage, secondaryStage);
        }
    }

    /**
     * Server NPCs go through removeNpc, so mining ores can finish their animation first. Network
     * players are removed and disposed right away, and unknown ids are ignored.
     */
    @Override
    public void removeEnemyPlayer(NetworkProtocol.NetworkMessage.EnemyRemoveMessage enemyRemoveMessage) {
        switch (enemyRemoveMessage.getEnemyType()) {
            case Npc:
                removeNpc(enemyRemoveMessage.getPlayerId());
                break;
            case Network:
                EnemyPlayer player = this.enemyMap.remove(enemyRemoveMessage.getPlayerId());
                if (player != null) {
                    player.dispose();
                }
                break;
        }
    }

    /**
     * Does nothing while battling, loading, or locked by canProceed. A turn sends a movement
     * message and queues it without checking collisions; a step must pass every collision check
     * first. Standing on a server warp cell blocks both, unless the map was just loaded.
     */
    @Override
    public void tryQueueMovementForOurPlayer(OurPlayer ourPlayer, NetworkProtocol.NetworkMessage.Direction direction, Stage primaryStage, Stage secondaryStage, OrthographicCamera gameCamera) {
        if (ourPlayer.isBattling() || mapLoading || !ourPlayer.canProceed()) {
            return;
        }
        // On a warp cell outside the just-loaded case, a turn locks movement instead of turning,
        // which leaves the warp to the server's handling.
        if (ourPlayer.isDirectionChange(direction)) {
            if (mapJustLoaded) {
                networkService.sendTcp(messageFactory.getMovementMessage(direction, false, getMapId()));
                ourPlayer.queueMovement(direction);
                checkAndUpdateFishingStepOnDirectionChange(direction);
            } else if (shouldMoveDueToWarp(ourPlayer.getPosition())) {
                networkService.sendTcp(messageFactory.getMovementMessage(direction, false, getMapId()));
                ourPlayer.queueMovement(direction);
                checkAndUpdateFishingStepOnDirectionChange(direction);
            } else if (ourPlayer.canProceed()) {
                ourPlayer.canProceed(false);
            }
            return;
        }
        // Order matters: isCollidingWithUpBikeLedge plays sounds and checkNpcCollision can start a
        // Strength push, and neither runs when an earlier check already blocked the step.
        if (isColliding(ourPlayer.getPosition(), direction) || isCollidingWithLedge(ourPlayer.getPosition(), direction) || isCollidingWithUpBikeLedge(direction) || isCollidingWithBridge(direction) || isCollidingWithHMBlocks(direction)) {
            return;
        }
        // The first step after loading is allowed even from a warp cell and clears the flag, so
        // later steps follow the warp rule.
        if (mapJustLoaded) {
            mapJustLoaded = false;
            doSurfChecksAndMoveWithEffects(ourPlayer, direction, primaryStage, secondaryStage, gameCamera);

        } else if (shouldMoveDueToWarp(ourPlayer.getPosition())) {
            doSurfChecksAndMoveWithEffects(ourPlayer, direction, primaryStage, secondaryStage, gameCamera);
        }

    }

    @Override
    public void syncFishing() {
        checkAndUpdateFishingStep();
    }

    /**
     * Shows the fishing button when our player faces a fishing tile, and hides it only if it was
     * shown. The flag keeps each callback from running on every check.
     */
    private void checkAndUpdateFishingStep() {

        if (isFacingFishingTile()) {
            handleFacingFishingTile();
        } else if (isFishingButtonShown) {
            isFishingButtonShown = false;
            onFishingTileLeave.run();
        }
    }

    /**
     * Checks the surf layer one tile ahead in the new direction, then the fish layer for that
     * direction under our player, whatever the region.
     */
    private void checkAndUpdateFishingStepOnDirectionChange(NetworkProtocol.NetworkMessage.Direction direction) {
        if (hasTileOnLayer(ourPlayer.getPosition(), direction, surfLayer)) {
            handleFacingFishingTile();
        } else if (checkIsOnFishingTileInJvaloh(ourPlayer.getPosition(), direction)) {
            handleFacingFishingTile();
        } else if (isFishingButtonShown) {
            isFishingButtonShown = false;
            onFishingTileLeave.run();

        }
    }

    /**
     * Picks the fish layer for a facing; any other value falls back to fishUp.
     */
    private TiledMapTileLayer getFishLayer(NetworkProtocol.NetworkMessage.Direction facing) {
        switch (facing) {
            case LEFT:
                return fishLeft;
            case RIGHT:
                return fishRight;
            case UP:
                return fishUp;
            case DOWN:
                return fishDown;
            default:
                return fishUp;
        }
    }

    /**
     * Runs when the step is queued but before the position changes, so the tile faced after the
     * step lies two tiles ahead. From x=320 moving RIGHT, for example, it checks x=384 on the surf
     * layer.
     */
    private void checkAndUpdateFishingStepWhenMoved(NetworkProtocol.NetworkMessage.Direction direction) {
        int posX = (int) ourPlayer.getPosition().x;
        int posY = (int) ourPlayer.getPosition().y;
        switch (direction) {
            case LEFT:
                posX = (int) (ourPlayer.getPosition().x - TILE_WIDTH * 2);
                break;
            case RIGHT:
                posX = (int) (ourPlayer.getPosition().x + TILE_WIDTH * 2);
                break;
            case UP:
                posY = (int) (ourPlayer.getPosition().y + TILE_HEIGHT * 2);
                break;
            case DOWN:
                posY = (int) (ourPlayer.getPosition().y - TILE_HEIGHT * 2);
                break;
        }
        if (hasTileOnLayer(surfLayer, posX, posY)) {
            handleFacingFishingTile();
        } else if (checkIsOnFishingTileInJvalohIfMoved(ourPlayer.getPosition(), ourPlayer.getFacing())) {
            handleFacingFishingTile();
        } else if (isFishingButtonShown) {
            isFishingButtonShown = false;
            onFishingTileLeave.run();
        }
    }

    /**
     * No button while standing over the bridge on a bridge tile, so water seen under a bridge does
     * not count. Otherwise the step callback runs only on the change from hidden to shown.
     */
    private void handleFacingFishingTile() {
        if (ourPlayer.isOverBridge()) {
            if (hasBridgeLayerTile()) {
                return;
            }
        }
        if (!isFishingButtonShown) {
            isFishingButtonShown = true;
            onFishingTileStep.run();
        }
    }

    /**
     * In PBORegion.JVALOH, directional fish layers decide on the current tile. Everywhere else a
     * surf tile one step ahead counts.
     */
    @Override
    public boolean isFacingFishingTile() {
        if (getRegion() == PBORegion.JVALOH) {
            return checkIsOnFishingTileInJvaloh(ourPlayer.getPosition(), ourPlayer.getFacing());
        }
        return hasTileOnLayer(ourPlayer.getPosition(), ourPlayer.getFacing(), surfLayer);
    }

    private boolean checkIsOnFishingTileInJvalohIfMoved(Vector2 position, NetworkProtocol.NetworkMessage.Direction direction) {
        switch (direction) {
            case LEFT:
                return hasTileOnLayer(fishLeft, (int) position.x - 32, (int) position.y);
            case RIGHT:
                return hasTileOnLayer(fishRight, (int) position.x + 32, (int) position.y);
            case UP:
                return hasTileOnLayer(fishUp, (int) position.x, (int) position.y + 32);
            case DOWN:
                return hasTileOnLayer(fishDown, (int) position.x, (int) position.y - 32);
            default:
                return false;

        }
    }

    private boolean checkIsOnFishingTileInJvaloh(Vector2 position, NetworkProtocol.NetworkMessage.Direction direction) {
        switch (direction) {
            case LEFT:
                return hasTileOnLayer(fishLeft, (int) position.x, (int) position.y);
            case RIGHT:
                return hasTileOnLayer(fishRight, (int) position.x, (int) position.y);
            case UP:
                return hasTileOnLayer(fishUp, (int) position.x, (int) position.y);
            case DOWN:
                return hasTileOnLayer(fishDown, (int) position.x, (int) position.y);
            default:
                return false;

        }
    }

    /**
     * Runs the step callback again without changing the flag, which restores a button hidden by
     * hideFishingButtonIfShown.
     */
    @Override
    public void showFishingButtonIfWasShown() {
        if (isFishingButtonShown) {
            onFishingTileStep.run();
        }
    }

    /**
     * Runs the given task instead of onFishingTileStep when our player faces a fishing tile, and
     * marks the button as shown.
     */
    @Override
    public void initFishingButton(Runnable initTask) {
        if (isFacingFishingTile()) {
            isFishingButtonShown = true;
            initTask.run();
        }
    }

    /**
     * Runs the leave callback but keeps the flag set, so showFishingButtonIfWasShown can show the
     * button again later.
     */
    @Override
    public void hideFishingButtonIfShown() {
        if (isFishingButtonShown) {
            onFishingTileLeave.run();
        }
    }

    @Override
    public void registerFishingTileActions(Runnable onStep, Runnable onLeave) {
        this.onFishingTileStep = onStep;
        this.onFishingTileLeave = onLeave;
    }


    /**
     * True when any bridge layer has a tile under our player's current position.
     */
    private boolean hasBridgeLayerTile() {
        for (int layerId: bridgeLayers) {
            if (hasTileOnLayer((TiledMapTileLayer) currentMap.getLayers().get(layerId), (int) ourPlayer.getPosition().x, (int) ourPlayer.getPosition().y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the over-bridge or under-bridge collision layer, depending on our player's level, for
     * the tile ahead.
     */
    private boolean isCollidingWithBridge(NetworkProtocol.NetworkMessage.Direction direction) {
        if (ourPlayer.isOverBridge()) {
            return hasTileOnLayer(ourPlayer.getPosition(), direction, bridgeOverCollisionLayer);
        } else {
            return hasTileOnLayer(ourPlayer.getPosition(), direction, bridgeUnderCollisionLayer);
        }
    }

    /**
     * A rock climb or waterfall tile ahead blocks the step until that HM is applied, except when
     * our player already stands on a tile of the same layer. At most one chat notice is shown per
     * 500 ms.
     */
    private boolean isCollidingWithHMBlocks(NetworkProtocol.NetworkMessage.Direction direction) {
        if (hasTileOnLayer(ourPlayer.getPosition(), direction, rockClimbLayer) && !ourPlayer.isRockClimbApplied()) {
            if (hasTileOnLayer(rockClimbLayer, (int) ourPlayer.getPosition().x, (int) ourPlayer.getPosition().y)) {
                return false;
            }
            if (new Duration(lastHMRequiredNotificationTime, Instant.now()).getMillis() > 500) {
                lastHMRequiredNotificationTime = Instant.now();
                ClientModule.getClientNotificationService().showChatNotification(localeService.get("requires_rock_climb"));
            }
            return true;
        }
        if (hasTileOnLayer(ourPlayer.getPosition(), direction, waterfallLayer) && !ourPlayer.isWaterfallApplied()) {
            if (hasTileOnLayer(waterfallLayer, (int) ourPlayer.getPosition().x, (int) ourPlayer.getPosition().y)) {
                return false;
            }
            if (new Duration(lastHMRequiredNotificationTime, Instant.now()).getMillis() > 500) {
                lastHMRequiredNotificationTime = Instant.now();
                ClientModule.getClientNotificationService().showChatNotification(localeService.get("requires_waterfall"));
            }
            return true;
        }
        return false;
    }

    /**
     * Water ahead: a surfer moves, a walker over a bridge moves when the bridge continues that
     * way, the test client toggles surfing locally, and otherwise a mount request goes to the
     * server and locks the keyboard. Land ahead: a surfer asks to dismount, except on the test
     * client, which dismounts locally.
     */
    private void doSurfChecksAndMoveWithEffects(OurPlayer ourPlayer, NetworkProtocol.NetworkMessage.Direction direction, Stage primaryStage, Stage secondaryStage, OrthographicCamera gameCamera) {
        if (hasTileOnLayer(ourPlayer.getPosition(), direction, surfLayer)) {
            //If surfing we send that we are trying to move to proceed
            if (ourPlayer.isSurfing()) {
                moveWithEffects(ourPlayer, direction, primaryStage, secondaryStage, gameCamera);
            }
            //depends on if we're over bridge or under bridge for vertical
            else if (ourPlayer.isOverBridge() && hasBridgeLayerTile(ourPlayer, direction)) {
                moveWithEffects(ourPlayer, direction, primaryStage, secondaryStage, gameCamera);
            } else if (EditorUtils.isTestClient()) {
                ourPlayer.setSurfing();
                this.queuePlayerMovementForced(ourPlayer.getFacing(), primaryStage, secondaryStage, gameCamera);

            } else if (ourPlayer.hasPokemonWithSurfInPartyOrSurfHMInBag() && autoSurfEnabled()) {
                if (new Duration(lastHMRequiredNotificationTime, Instant.now()).getMillis() > 500) {
                    lastHMRequiredNotificationTime = Instant.now();
                    //If accept, keyboard locked till server informs when to unlock the keyboard
                    networkService.sendTcp(messageFactory.getSurfChangeRequestMessage(direction, true));
                    setKeyboardLock(true);
                }
            }
        } else {
            if (EditorUtils.isTestClient()) {

                if (ourPlayer.isSurfing()) {
                    ourPlayer.removeSurfing();
                    this.queuePlayerMovementForced(ourPlayer.getFacing(), primaryStage, secondaryStage, gameCamera);
                } else {
                    moveWithEffects(ourPlayer, direction, primaryStage, secondaryStage, gameCamera);
                }
            } else if (ourPlayer.isSurfing()) {
                networkService.sendTcp(messageFactory.getSurfChangeRequestMessage(direction, false));
                //If dismount, keyboard locked till server informs when to unlock the keyboard
                setKeyboardLock(true);
            } else {
                moveWithEffects(ourPlayer, direction, primaryStage, secondaryStage, gameCamera);
            }
        }
    }

    /**
     * Same as hasBridgeLayerTile, but for the tile one step in the given direction.
     */
    private boolean hasBridgeLayerTile(OurPlayer ourPlayer, NetworkProtocol.NetworkMessage.Direction direction) {
        for (int layerId: bridgeLayers) {
            if (hasTileOnLayer(ourPlayer.getPosition(), direction, (TiledMapTileLayer) currentMap.getLayers().get(layerId))) {
                return true;
            }
        }
        return false;

    }

    /**
     * Skips all collision and warp checks, then marks our player as moving.
     */
    @Override
    public void queuePlayerMovementForced(NetworkProtocol.NetworkMessage.Direction direction, Stage primaryStage, Stage secondaryStage, OrthographicCamera gameCamera) {
        moveWithEffects(ourPlayer, direction, primaryStage, secondaryStage, gameCamera);
        ourPlayer.setMoving(true);
    }

    /**
     * handleEffects and the fishing check compute the destination as the current position plus one
     * tile, so they must run before the player's position advances.
     */
    private void moveWithEffects(OurPlayer ourPlayer, NetworkProtocol.NetworkMessage.Direction direction, Stage primaryStage, Stage secondaryStage, OrthographicCamera gameCamera) {
        networkService.sendTcp(messageFactory.getMovementMessage(direction, false, getMapId()));
        ourPlayer.queueMovement(direction);
        handleEffects(direction, primaryStage, secondaryStage, gameCamera);
        checkAndUpdateFishingStepWhenMoved(direction);
    }

    /**
     * Only vertical moves are affected. On a bicycle our player crosses in both directions with
     * the bike ledge sound; on foot going down is allowed with its own sound, and going up is
     * blocked with the collision sound.
     */
    private boolean isCollidingWithUpBikeLedge(NetworkProtocol.NetworkMessage.Direction direction) {
        if (bikeLedge == null || direction == NetworkProtocol.NetworkMessage.Direction.LEFT || direction == NetworkProtocol.NetworkMessage.Direction.RIGHT) {
            return false;
        }
        int posX = (int) ourPlayer.getPosition().x;
        int posY = (int) ourPlayer.getPosition().y;
        switch (direction) {
            case DOWN:
                posY -= TILE_HEIGHT;
                break;
            case UP:
                posY += TILE_HEIGHT;
                break;
        }
        if (bikeLedge.getCell(posX / TILE_WIDTH, posY / TILE_HEIGHT) != null) {
            if (ourPlayer.isOnBicycle()) {
                soundManager.playBikeLedgeSound();
                return false;
            } else {
                if (direction == NetworkProtocol.NetworkMessage.Direction.DOWN) {
                    soundManager.playBikeLedgeOnFootSound();
                    return false;
                }
                soundManager.playBikeLedgeCollisionSound();
            }
            return true;
        }
        return false;
    }

    /**
     * Checks the ledge on the current tile, then works out the destination tile for grass, ambient
     * sound, door animation and bridge changes. On the test client it also warps when the
     * destination is a tool warp cell, loading the target map at once and unlocking movement.
     */
    private void handleEffects(NetworkProtocol.NetworkMessage.Direction direction, Stage primaryStage, Stage secondaryStage, OrthographicCamera gameCamera) {
        Vector2 position = ourPlayer.getPosition();
        int posX = (int) position.x;
        int posY = (int) position.y;
        drawAnimationIfOnLedge(direction, posX / TILE_WIDTH, posY / TILE_HEIGHT);
        switch (direction) {
            case DOWN:
                posY = (int) (position.y - TILE_HEIGHT);
                break;
            case UP:
                posY = (int) (position.y + TILE_HEIGHT);
                break;
            case LEFT:
                posX = (int) (position.x - TILE_WIDTH);
                break;
            case RIGHT:
                posX = (int) (position.x + TILE_WIDTH);
                break;
        }
        // Rows here count from the bottom, as the renderer does, in spite of the name
        // invertedTileY.
        int tileX = posX / TILE_WIDTH;
        int invertedTileY = posY / TILE_HEIGHT;
        drawGrassAnimationIfOnGrass(tileX, invertedTileY, posX, posY);
        playAmbientSound(posX, posY);
        animateAnimations(tileX, invertedTileY);
        checkForBridgeLayer(tileX, invertedTileY);
        if (testMapWarps.size() > 0) {
            Map<Integer, ToolWarp> toolWarpMap = testMapWarps.get(tileX);
            if (toolWarpMap != null) {
                ToolWarp toolWarp = toolWarpMap.get(invertedTileY);
                if (toolWarp != null) {
                    setupNewMap(NetworkProtocol.NetworkMessage.SwitchMapMessage.newBuilder().setDrawNameLabels(true).setFacing(ourPlayer.getFacing()).setMapBoost(0).setMapId(toolWarp.mapId).setPosX(toolWarp.newMapX).setPosY(toolWarp.newMapY).setMapWeatherId(7).build(), primaryStage, secondaryStage, gameCamera);
                    TimeOfDay.getCurrentTimeOfDay().getEnvironmentAndSetMapLights(this);
                    ourPlayer.canProceed(true);
                    setMapLoading(false);
                    hudManager.mapChanged();
                }
            }
        }

    }

    /**
     * Stepping onto an entry-layer cell while over the bridge moves our player under it and tells
     * the server; stepping onto an exit-layer cell while under moves it back over. Bicycle
     * headlights go off under the bridge and come back on when leaving.
     */
    private void checkForBridgeLayer(int tileX, int invertedTileY) {
        if (bridgeEntryLayer != null && ourPlayer.isOverBridge()) {
            if (bridgeEntryLayer.getCell(tileX, invertedTileY) != null) {
                ourPlayer.setOverBridge(false);
                networkService.sendTcp(messageFactory.getOurPlayerUnderBridgeMessage(true));
                if (ourPlayer.isOnBicycle()) {
                    ourPlayer.handleDayEnvironment();//turn off bicycle light
                }
                return;
            }
        }
        if (bridgeExitLayer != null && ourPlayer.isUnderBridge()) {
            if (bridgeExitLayer.getCell(tileX, invertedTileY) != null) {
                ourPlayer.setOverBridge(true);
                networkService.sendTcp(messageFactory.getOurPlayerUnderBridgeMessage(false));
                if (ourPlayer.isOnBicycle()) {
                    //Toggle on bicycle light again
                    updateMountLightsIfNeeded();
                }
            }
        }
    }

    /**
     * Puts the animation on the given tile into its static state without playing it.
     */
    private void setStaticAnimation(int posX, int posY) {
        if (!mapAnimation.isEmpty()) {
            IntMap<MapAnimationData> yToDoor = mapAnimation.get(posX);
            if (yToDoor != null) {
                MapAnimationData door = yToDoor.get(posY);
                if (door != null) {
                    door.setStatic();
                }
            }
        }
    }

    /**
     * Plays the animation on the destination tile, if any.
     */
    private void animateAnimations(int posX, int posY) {
        if (!mapAnimation.isEmpty()) {
            IntMap<MapAnimationData> yToDoor = mapAnimation.get(posX);
            if (yToDoor != null) {
                MapAnimationData door = yToDoor.get(posY);
                if (door != null) {
                    door.animate();
                }
            }
        }

    }

    /**
     * The first sound box that contains the point plays at its intensity, and a point outside
     * every box stops ambient music. On a map without a sound layer nothing is changed; initSounds
     * has already cleared ambient music on load.
     */
    private void playAmbientSound(int posX, int posY) {
        if (!sounds.isEmpty()) {
            boolean shouldPlay = false;
            SoundBox toPlay = null;
            for (SoundBox box: sounds) {
                if (box.isInside(posX, posY)) {
                    shouldPlay = true;
                    toPlay = box;
                    break;
                }
            }
            if (shouldPlay) {
                this.soundManager.playAmbientMusic(toPlay.fileName, toPlay.intensity);
            } else {
                this.soundManager.stopAmbientMusic();
            }
        }
    }

    /**
     * A ledge cell of the moving direction on the tile our player is leaving triggers the jump and
     * its sound.
     */
    private void drawAnimationIfOnLedge(NetworkProtocol.NetworkMessage.Direction direction, int posX, int posY) {
        switch (direction) {
            case DOWN:
                if (ledgesDown != null && ledgesDown.getCell(posX, posY) != null) {
                    jumpLedge();
                }
                break;
            case UP:
                if (ledgesUp != null && ledgesUp.getCell(posX, posY) != null) {
                    jumpLedge();
                }
                break;
            case LEFT:
                if (ledgesLeft != null && ledgesLeft.getCell(posX, posY) != null) {
                    jumpLedge();
                }
                break;
            case RIGHT:
                if (ledgesRight != null && ledgesRight.getCell(posX, posY) != null) {
                    jumpLedge();
                }
                break;
        }
    }

    private void jumpLedge() {
        soundManager.playLedgeSound();
        ourPlayer.jumpLedge();
    }

    /**
     * Grass on the destination tile gets a particle at the tile centre; the indoor-or-cave flag is
     * passed to the particle manager. The sound variant depends on cycling or running.
     */
    private void drawGrassAnimationIfOnGrass(int tileX, int invertedTileY, int drawLocationX, int drawLocationY) {
        if (grassLayer == null) {
            return;
        }
        if (grassLayer.getCell(tileX, invertedTileY) != null) {
            particleManager.drawGrassParticle(drawLocationX + PLAYER_CENTER_OFFSET, drawLocationY + PLAYER_CENTER_OFFSET, isIndoorMap || isCaveMap);
            soundManager.playGrassSound(ourPlayer.isOnBicycle() || ourPlayer.isRunning());
        }
    }

    /**
     * Returns the first opponent whose name matches, ignoring case.
     */
    @Override
    public Optional<EnemyPlayer> getPlayerByName(String userName) {
        for (EnemyPlayer player: enemyMap.values()) {
            if (player.getUserName().equalsIgnoreCase(userName)) {
                return Optional.of(player);
            }
        }
        return Optional.empty();
    }

    private boolean autoSurfEnabled() {
        return true;
    }

    /**
     * Tests the tile one step in the direction from the position. From (320,160) facing DOWN, for
     * example, it looks at cell (10,4). A null layer means no tile.
     */
    private static boolean hasTileOnLayer(Vector2 position, NetworkProtocol.NetworkMessage.Direction direction, TiledMapTileLayer surfLayer) {
        boolean hasTile = false;
        if (surfLayer == null) {
            return false;
        }
        int posX = (int) position.x;
        int posY = (int) position.y;
        switch (direction) {
            case DOWN:
                posY = (int) (position.y - TILE_HEIGHT);
                break;
            case UP:
                posY = (int) (position.y + TILE_HEIGHT);
                break;
            case LEFT:
                posX = (int) (position.x - TILE_WIDTH);
                break;
            case RIGHT:
                posX = (int) (position.x + TILE_WIDTH);
                break;
        }
        int tileX = posX / TILE_WIDTH;
        int invertedTileY = posY / TILE_HEIGHT;
        if (surfLayer.getCell(tileX, invertedTileY) != null) {
            hasTile = true;
        }
        return hasTile;
    }

    /**
     * Tests the tile that contains the given pixel position; a null layer means no tile.
     */
    private static boolean hasTileOnLayer(TiledMapTileLayer surfLayer, int posX, int posY) {
        boolean hasTile = false;
        if (surfLayer == null) {
            return false;
        }
        int tileX = posX / TILE_WIDTH;
        int invertedTileY = posY / TILE_HEIGHT;
        if (surfLayer.getCell(tileX, invertedTileY) != null) {
            hasTile = true;
        }
        return hasTile;
    }

    /**
     * Reads "indoor" as a string, defaulting to false. A property stored as a Boolean makes the
     * string read throw and is read as a Boolean instead.
     */
    private static boolean isIndoorMap(TiledMap tiledMap) {
        try {
            String indoorString = tiledMap.getProperties().get("indoor", "false", String.class);
            return Boolean.parseBoolean(indoorString);
        } catch (ClassCastException cce) {//property stored as a boolean
            return tiledMap.getProperties().get("indoor", false, Boolean.class);
        }
    }

    /**
     * Same pattern as isIndoorMap, for the "cave" property.
     */
    private boolean isCave(TiledMap tiledMap) {
        try {
            String caveString = tiledMap.getProperties().get("cave", "false", String.class);
            return Boolean.parseBoolean(caveString);
        } catch (ClassCastException cce) {//property stored as a boolean
            return tiledMap.getProperties().get("cave", false, Boolean.class);
        }
    }


    /**
     * Returns false when our player stands on a server warp cell. Warp rows count from the top:
     * with mapHeight 30 and y=64, row 2 becomes cellY 27.
     */
    private boolean shouldMoveDueToWarp(Vector2 position) {
        int cellX = (int) (position.x / TILE_WIDTH);
        int cellY = (mapHeight - 1 - (int) (position.y / TILE_HEIGHT));
        for (int i = 0; i < warpObjectList.size; i++) {
            if (warpObjectList.get(i).getCellX() == cellX && warpObjectList.get(i).getCellY() == cellY) {
                return false;
            }
        }
        return true;
    }

    /**
     * Advances every opponent, NPC and pickaxe animation one frame, and removes null entries found
     * in the NPC and pickaxe maps.
     */
    private void moveEnemyPlayers() {
        for (EnemyPlayer enemy: enemyMap.values()) {
            enemy.move();
        }
        for (LongMap.Entry<Npc> entry: npcMap.entries()) {
            if (entry.value == null) {
                npcMap.remove(entry.key);
                continue;
            }
            entry.value.move();
        }
        for (LongMap.Entry<PickaxeNpc> entry: pickaxeAnimations.entries()) {
            if (entry.value == null) {
                pickaxeAnimations.remove(entry.key);
                continue;
            }
            entry.value.move();
        }
    }

    /**
     * Our player does not move while battling or while a map loads. The flash light follows the
     * tile centre.
     */
    private void moveOurPlayer(OurPlayer ourPlayer) {
        if (!ourPlayer.isBattling() && !mapLoading) {
            ourPlayer.move();
            if (flashLight != null) {
                flashLight.setPosition(this.ourPlayer.getPosition().x + 16, this.ourPlayer.getPosition().y + 16);
            }
        }
    }

    /**
     * Movement ids are looked up among opponents first, then NPCs. Each direction is queued in
     * order, and unknown ids are ignored.
     */
    @Override
    public void queueMovement(NetworkProtocol.NetworkMessage.OpponentMovementMessage opponentMovementMessage) {
        EnemyPlayer player = enemyMap.get(opponentMovementMessage.getId());
        if (player == null) {
            Npc npcPlayer = npcMap.get(opponentMovementMessage.getId());
            if (npcPlayer == null) {
                return;
            }
            for (NetworkProtocol.NetworkMessage.Direction direction: opponentMovementMessage.getDirectionsList()) {
                npcPlayer.queueServerMovement(direction);
            }
            return;
        }
        for (NetworkProtocol.NetworkMessage.Direction direction: opponentMovementMessage.getDirectionsList()) {
            player.queueServerMovement(direction);
        }
    }

    /**
     * Outdoor maps and GYM7_HOENN parse light shapes with the map's default colour. Other indoor
     * maps drop all shapes and turn shadows off.
     */
    private void initMapLighting() {
        if (!isIndoorMap) {
            String defaultMapLights = currentMap.getProperties().get(DEFAULT_MAP_LIGHT_COLOR_KEY, DEFAULT_MAP_LIGHT_COLOR_VALUE, String.class);
            lights = buildLightShapes(currentMap, defaultMapLights);
        } else if (mapId == GYM7_HOENN) {
            String defaultMapLights = currentMap.getProperties().get(DEFAULT_MAP_LIGHT_COLOR_KEY, DEFAULT_MAP_LIGHT_COLOR_VALUE, String.class);
            lights = buildLightShapes(currentMap, defaultMapLights);
        } else {
            lights.clear();
            mapLights.clear();
            rayHandler.setShadows(false);
        }
    }

    /**
     * Builds client NPCs from assets/maps/npc/english/<mapId>.npc, passed through
     * PBOEncoderKt.decode before XML parsing. The English file always supplies ids, positions and
     * sprites; a file for the language in the app's preferences supplies speech only when it
     * exists. Any failure is rethrown as a GdxRuntimeException, and the test client also shows
     * server NPCs.
     */
    private void initNpcInfo(Stage secondaryStage, OurPlayer ourPlayer, OrthographicCamera camera) {
        infoMap.clear();
        interactPopups.clear();
        XmlReader reader = new XmlReader();
        try {
            if (Gdx.files.internal("assets/maps/npc/english/" + mapId + ".npc").exists()) {
                XmlReader.Element englishElement = reader.parse(PBOEncoderKt.decode(IOUtils.toString(Gdx.files.internal("assets/maps/npc/english/" + mapId + ".npc").read(), StandardCharsets.UTF_8)));
                String language = Gdx.app.getPreferences("PokemonBlazeOnline").getString("language", "english");
                if (language.equalsIgnoreCase("english")) {
                    generateStaticNpc(englishElement, englishElement, secondaryStage, ourPlayer, camera);
                    generateCollidingMovingNpc(englishElement, englishElement, secondaryStage, ourPlayer, camera);

                } else if (UIUtils.isInternalFilePresent("assets/maps/npc/" + language + "/" + mapId + ".npc")) {
                    XmlReader.Element languageElement = reader.parse(PBOEncoderKt.decode(IOUtils.toString(Gdx.files.internal("assets/maps/npc/" + language + "/" + mapId + ".npc").read(), StandardCharsets.UTF_8)));
                    generateStaticNpc(englishElement, languageElement, secondaryStage, ourPlayer, camera);
                    generateCollidingMovingNpc(englishElement, languageElement, secondaryStage, ourPlayer, camera);

                } else {
                    generateStaticNpc(englishElement, englishElement, secondaryStage, ourPlayer, camera);
                    generateCollidingMovingNpc(englishElement, englishElement, secondaryStage, ourPlayer, camera);
                }
            }
        } catch (Exception e) {
            throw new GdxRuntimeException(e);
        }
        if (EditorUtils.isTestClient()) {
            loadServerNpcsIfAvailable(secondaryStage, camera);
        }
    }

    /**
     * Test client only. Shows each server NPC from the local server file except "box" types. The y
     * coordinate is flipped to the bottom origin, a missing or non-numeric spriteNum falls back to
     * 10 with a marked name, and a missing direction means DOWN.
     */
    private void loadServerNpcsIfAvailable(Stage secondaryStage, OrthographicCamera camera) {
        String directionAttributeName = "direction";
        File serverFile = Paths.get(String.format(EditorUtils.SERVER_NPC_FILE_LOCATION_PATH_FORMAT, mapId)).toFile();
        if (serverFile.exists()) {
            XmlReader reader = new XmlReader();
            try {
                XmlReader.Element root = reader.parse(new FileReader(serverFile));
                //On the test client the server npcs are shown as well
                Array<XmlReader.Element> npcList = root.getChildrenByName("npc");

                for (XmlReader.Element element: npcList) {
                    String type = element.getAttribute("type");
                    if (type.equalsIgnoreCase("box")) {
                        continue;
                    }
                    int posX = Integer.parseInt(element.getAttribute("x"));
                    int posY = Integer.parseInt(element.getAttribute("y"));

                    Vector2 nonInvertedTiledCoordinates = getNonInvertedTiledCoordinates(posX, posY);
                    String id = element.getAttribute("id");
                    String name = element.getAttribute("name");
                    int spriteNum = 10;
                    try {
                        spriteNum = Integer.parseInt(element.getAttribute("spriteNum"));
                    } catch (Exception e) {
                        name = name + "_ignore_sprite";
                    }
                    String attribute;
                    if (element.hasAttribute(directionAttributeName)) {
                        attribute = element.getAttribute(directionAttributeName);
                    } else {
                        attribute = "DOWN";
                    }
                    NetworkProtocol.NetworkMessage.Direction direction = NetworkProtocol.NetworkMessage.Direction.valueOf(attribute);
                    // The display name packs the name, id and type so they can be seen in the
                    // editor; the sprite is floored at 1.
                    NetworkNpcPlayer.DefaultServerNpc player = new NetworkNpcPlayer.DefaultServerNpc(name + "  ID " + id + "  TYPE : " + type, Long.parseLong(id), new Vector2(nonInvertedTiledCoordinates.x * TILE_WIDTH, nonInvertedTiledCoordinates.y * TILE_HEIGHT), direction, secondaryStage, Math.max(spriteNum, 1), null, camera);
                    npcMap.put(player.getDatabaseId(), player);
                }
            } catch (FileNotFoundException e) {
                throw new GdxRuntimeException(e);
            }
        }
    }

    /**
     * Builds NPCs that walk a fixed path and collide with our player. Triggers are added only when
     * the language element has movingNpc entries; otherwise triggers stay empty and speech stays
     * null, so tryTriggerNpc never reads that null speech. Each movingNpc needs
     * "onCollisionSpeech" and "path" children, which are read without null checks.
     */
    private void generateCollidingMovingNpc(XmlReader.Element englishNpc, XmlReader.Element languageNpc, Stage secondaryStage, OurPlayer ourPlayer, OrthographicCamera gameCamera) {
        Array<XmlReader.Element> npcsFromEnglishFile = englishNpc.getChildrenByName("movingNpc");
        Array<XmlReader.Element> npcFromLanguageFile = languageNpc.getChildrenByName("movingNpc");

        for (int i = 0; i < npcsFromEnglishFile.size; i++) {
            XmlReader.Element npcElement = npcsFromEnglishFile.get(i);
            long npcId = Integer.parseInt(npcElement.getAttribute("id")) + CLIENT_NPC_ID_START;
            NetworkProtocol.NetworkMessage.Direction facing = NetworkProtocol.NetworkMessage.Direction.valueOf(npcElement.getAttribute("direction"));
            String userName = npcElement.getAttribute("name");
            NPCInfo info = new NPCInfo(userName);
            info.id = npcId;

            int spriteId = npcElement.getAttributes().containsKey("sprite") ? Integer.parseInt(npcElement.getAttribute("sprite")) : 2;
            int tileX = Integer.parseInt(npcElement.getAttribute("x"));
            // XML rows count from the top. With mapHeight 20, y=3 becomes row 16, which is pixel y
            // 512.
            int tileY = mapHeight - 1 - Integer.parseInt(npcElement.getAttribute("y"));
            if (npcFromLanguageFile.size > 0) {
                info.speech = getSpeech(i, npcFromLanguageFile, npcElement);
                info.triggers = new Array<>(false, 4);
                addNpcTriggers(info, tileX, tileY);
            } else {
                info.triggers = new Array<>(0);
            }
            String onCollisionSpeech = npcElement.getChildByName("onCollisionSpeech").getText();
            if (StringUtils.isBlank(onCollisionSpeech)) {
                onCollisionSpeech = "";
            }
            float popUpGap;
            if (npcElement.getChildByName("onCollisionSpeech").hasAttribute("gap")) {
                popUpGap = Float.parseFloat(npcElement.getChildByName("onCollisionSpeech").getAttribute("gap"));
            } else {
                popUpGap = 2;
            }
            int speed;
            if (npcElement.hasAttribute("speed")) {
                speed = Integer.parseInt(npcElement.getAttribute("speed"));
            } else {
                speed = 2;
            }
            // Speed defaults to 2, and any value other than 1, 2 or 4 becomes 1.
            if (speed != 1 && speed != 2 && speed != 4) {
                speed = 1;
            }
            boolean shouldSleep = npcElement.hasAttribute("shouldSleep");
            int posX = tileX * TILE_WIDTH;
            int posY = tileY * TILE_HEIGHT;


            String pathElement = npcElement.getChildByName("path").getText();
            Queue<NetworkProtocol.NetworkMessage.Direction> moves = new Queue<>();
            // A path is comma-separated direction and count pairs joined by X or x. "UPX2,
            // LEFTx1", for example, queues UP, UP, LEFT.
            String[] paths = pathElement.split(",");
            for (String path: paths) {
                String trimmedPath = path.trim();
                String separator = "X";
                if (!path.contains("X")) {
                    separator = "x";
                }
                String[] pathWithLength = trimmedPath.split(separator);
                NetworkProtocol.NetworkMessage.Direction direction = NetworkProtocol.NetworkMessage.Direction.valueOf(pathWithLength[0]);
                int times = Integer.parseInt(pathWithLength[1]);
                for (int j = 0; j < times; j++) {
                    moves.addLast(direction);
                }
            }
            String type;
            if (npcElement.hasAttribute("type")) {
                type = npcElement.getAttribute("type");
            } else {
                type = "npc";
            }
            info.sprite = spriteId;
            infoMap.put(info.id, info);
            // NPCs of type "pokemon" play their cry when interacted with, if sprite data exists,
            // and no-op otherwise. They get an emoji-only HUD and no mugshot in dialogs.
            if (type.equalsIgnoreCase("pokemon")) {
                Runnable onInteractionTask = PokemonUIUtils.getPokemonDataOrOptional(spriteId).map(data -> (Runnable) () -> soundManager.playPokemonCry(data.getShowdownId(), false, false)).orElseGet(() -> () -> {
                    // Nothing to do, cry could not be found
                });
                MovingPokemonNpc movingPokemonNPC = new MovingPokemonNpc(npcId, userName, new Vector2(posX, posY), facing, spriteId, secondaryStage, ourPlayer, moves, speed, gameCamera, info.triggers, onCollisionSpeech, popUpGap, shouldSleep, onInteractionTask, HUDKt.createEmojiOnlyHUD(secondaryStage, gameCamera));
                info.drawMugshot = false;
                npcMap.put(info.id, movingPokemonNPC);
            } else {
                MovingClientNpc movingClientNpc = new MovingClientNpc(info.id, userName, new Vector2(posX, posY), facing, spriteId, secondaryStage, ourPlayer, moves, speed, gameCamera, info.triggers, onCollisionSpeech, popUpGap, shouldSleep);
                npcMap.put(info.id, movingClientNpc);
            }
        }
    }

    /**
     * Builds standing NPCs with a speech, a trigger on each of the four adjacent tiles and, when
     * named, a key prompt that appears on those tiles. randomRotation is on unless the attribute
     * parses as false.
     */
    private void generateStaticNpc(XmlReader.Element englishNpc, XmlReader.Element languageNpc, Stage secondaryStage, OurPlayer ourPlayer, OrthographicCamera gameCamera) {
        Array<XmlReader.Element> npc = englishNpc.getChildrenByName("npc");
        Array<XmlReader.Element> language = languageNpc.getChildrenByName("npc");

        for (int i = 0; i < npc.size; i++) {
            XmlReader.Element npcElement = npc.get(i);
            NetworkProtocol.NetworkMessage.Direction direction = NetworkProtocol.NetworkMessage.Direction.valueOf(npcElement.getAttribute("direction"));
            String userName = npcElement.getAttribute("name");
            int sprite = npcElement.getAttributes().containsKey("sprite") ? Integer.parseInt(npcElement.getAttribute("sprite")) : 2;
            NPCInfo info = new NPCInfo(userName);
            info.id = Integer.parseInt(npcElement.getAttribute("id")) + CLIENT_NPC_ID_START;

            info.speech = getSpeech(i, language, npcElement);
            int tileX = Integer.parseInt(npcElement.getAttribute("x"));
            int tileY = mapHeight - 1 - Integer.parseInt(npcElement.getAttribute("y"));
            boolean randomRotationEnabled;
            if (npcElement.hasAttribute("randomRotation")) {
                if (!Boolean.parseBoolean(npcElement.getAttribute("randomRotation"))) {
                    randomRotationEnabled = false;
                } else {
                    randomRotationEnabled = true;
                }
            } else {
                randomRotationEnabled = true;
            }
            info.triggers = new Array<>(5);
            addNpcTriggers(info, tileX, tileY);
            int posX = tileX * TILE_WIDTH;
            int posY = tileY * TILE_HEIGHT;
            StaticClientSpeechNpc npcToAdd = new StaticClientSpeechNpc(sprite, userName, info.id, new Vector2(posX, posY), direction, secondaryStage, randomRotationEnabled, gameCamera);
            if (StringUtils.isNotBlank(npcToAdd.getUserName())) {
                ObjectSet<Vector2> triggerLocations = new ObjectSet<>();
                for (NpcTriggerLocation trigger: info.triggers) {
                    float triggerX = trigger.positionX;
                    float triggerY = trigger.positionY;
                    triggerLocations.add(new Vector2(triggerX, triggerY));
                }
                Vector2 topOfHeadPosition = npcToAdd.getPressKeyToInteractLabelDrawPosition();
                PressKeyToInteractPopup dialog = new PressKeyToInteractPopup(triggerLocations, ourPlayer, npcToAdd.getUserName(), gameCamera, topOfHeadPosition);
                interactPopups.put(info.id, dialog);
                secondaryStage.addActor(dialog);
            }
            info.sprite = sprite;
            npcMap.put(info.id, npcToAdd);
            infoMap.put(info.id, info);
        }
    }

    /**
     * Matches NPCs by index, so the language file must list NPCs in the English file's order; a
     * missing index falls back to the English speech. Each text is trimmed, line separators are
     * removed, runs of whitespace collapse to one space, and macros are filled in for our player.
     * canSkip is read from the English element and defaults to true.
     */
    private Speech getSpeech(int i, Array<XmlReader.Element> language, XmlReader.Element npcEnglish) {
        Array<String> dialogues = new Array<>();
        Array<XmlReader.Element> speechElement;
        if (language.size > i) {
            speechElement = language.get(i).getChildrenByName("speech");
        } else {
            speechElement = npcEnglish.getChildrenByName("speech");
        }
        for (XmlReader.Element text: speechElement) {
            dialogues.add(SpeechManager.replaceMacros(StringUtils.trim(text.getText()).replace(System.getProperty("line.separator"), "").replaceAll("\\s+", " "), ourPlayer));
        }
        boolean canSkip;//By default true
        if (npcEnglish.getAttributes().containsKey("canSkip")) {
            if (!npcEnglish.getBoolean("canSkip")) {
                canSkip = false;
            } else {
                canSkip = true;
            }
        } else {
            canSkip = true;
        }
        return new Speech(dialogues, canSkip);
    }

    /**
     * Adds one trigger for each of the first four Direction constants. The NPC's tile (10,5), for
     * example, gives LEFT (288,160), RIGHT (352,160), UP (320,192) and DOWN (320,128) in pixels.
     */
    private void addNpcTriggers(NPCInfo info, int tileX, int tileY) {
        for (int j = 0; j < 4; j++) {
            NetworkProtocol.NetworkMessage.Direction triggerDirection = NetworkProtocol.NetworkMessage.Direction.values()[j];
            int triggerPositionX = getTriggerPositionX(triggerDirection, tileX);

            int triggerPositionY = getTriggerPositionY(triggerDirection, tileY);

            NpcTriggerLocation npcTrigger = new NpcTriggerLocation(triggerPositionX, triggerPositionY, triggerDirection);
            info.triggers.add(npcTrigger);
        }
    }

    private int getTriggerPositionX(NetworkProtocol.NetworkMessage.Direction triggerDirection, int tileX) {
        switch (triggerDirection) {
            case LEFT:
                return (tileX - 1) * TILE_WIDTH;
            case RIGHT:
                return (tileX + 1) * TILE_WIDTH;
            case UP:
            case DOWN:
            default:
                return tileX * TILE_WIDTH;
        }
    }

    private int getTriggerPositionY(NetworkProtocol.NetworkMessage.Direction triggerDirection, int tileY) {
        switch (triggerDirection) {
            case DOWN:
                return (tileY - 1) * TILE_HEIGHT;
            case UP:
                return (tileY + 1) * TILE_HEIGHT;
            case LEFT:
            case RIGHT:
            default:
                return tileY * TILE_HEIGHT;
        }
    }

    /**
     * On maps smaller than the screen, the camera centres on our player. Otherwise it is clamped
     * so that no view extends past the map: with viewportWidth 800, zoom 1 and mapWidth 50, x
     * stays between 400 and 1600-400 = 1200, so a player at x=100 sees the camera at 400.
     */
    private void renderBackMapLayers(OrthographicCamera gameCamera, OurPlayer ourPlayer) {
        if (mapWidth / gameCamera.zoom * TILE_WIDTH < Gdx.graphics.getWidth() || mapWidth / gameCamera.zoom * TILE_WIDTH < Gdx.graphics.getHeight()) {
            gameCamera.position.set((int) ourPlayer.getPosition().x, (int) ourPlayer.getPosition().y, 0);
        } else {
            float minCameraX = gameCamera.zoom * (gameCamera.viewportWidth / 2);
            float maxCameraX = mapWidth * TILE_WIDTH - minCameraX;
            float minCameraY = gameCamera.zoom * (gameCamera.viewportHeight / 2);
            float maxCameraY = mapHeight * TILE_HEIGHT - minCameraY;
            gameCamera.position.set((int) Math.min(maxCameraX, Math.max(ourPlayer.getPosition().x, minCameraX)), (int) Math.min(maxCameraY, Math.max(ourPlayer.getPosition().y, (int) minCameraY)), 0);
        }
        gameCamera.update();
        renderer.setView(gameCamera);
        isDrawingBackLayer = true;
        renderLayerWithContrast(backLayer);
    }

    /**
     * Draws the walk-behind layers over players; the flag stops the custom renderer from drawing
     * map animations a second time.
     */
    public void renderMapFrontLayers() {
        isDrawingBackLayer = false;
        renderLayerWithContrast(frontLayer);
    }

    /**
     * Applies the contrast shader unless the map is indoor or opts out. Dive maps and maps with
     * see-through layers are drawn without a shader, and the contrast shader is set again
     * afterwards for what follows.
     */
    private void renderLayerWithContrast(int[] layers) {
        if (!isIndoorMap && !skipContrasts) {
            setHighContrast();
        }
        if (isDiveMap || MAPS_WITH_OPACITY.contains(mapId)) {
            batch.setNoShader();
            renderer.render(layers);
            setHighContrast();
        } else {
            renderer.render(layers);
        }
    }

    /**
     * Skipped while loading or when dynamic lights are off. Blinking chain lights switch off while
     * the timer is between 2 and 4 seconds, and past 4 the timer resets and they switch back on,
     * so they are lit about 2 s out of every 4.
     */
    @Override
    public void renderLights(OrthographicCamera gameCamera) {
        if (!isMapLoading() && areDynamicLightsEnabled) {
            rayHandler.setCombinedMatrix(gameCamera);
            rayHandler.updateAndRender();
            lightStateTime += Gdx.graphics.getDeltaTime();
            if (lightStateTime > 2 && lightStateTime < 4) {
                for (Light x: mapLights) {
                    if (x instanceof BlinkableChainLight) {
                        if (((BlinkableChainLight) x).shouldBlink) {
                            x.setActive(false);
                        }
                    }
                }
            } else if (lightStateTime > 4) {
                lightStateTime = 0;
                for (Light x: mapLights) {
                    if (x instanceof BlinkableChainLight) {
                        if (((BlinkableChainLight) x).shouldBlink) {
                            x.setActive(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Switches the shared batch to the player shader before drawing sprites.
     */
    private void beginRenderForPlayers() {
        batch.setShaderForPlayer();
    }

    /**
     * NPCs block first, except on the test client. Then the map edge and any tile marked Blocked
     * stop the step. With mapHeight 20, for example, topBound is 640, so moving UP from y=608 is
     * blocked by the edge.
     */
    private boolean isColliding(Vector2 position, NetworkProtocol.NetworkMessage.Direction direction) {
        if (!EditorUtils.isTestClient() && checkNpcCollision(position, direction)) {
            return true;
        }
        switch (direction) {
            case LEFT: {
                int posX = (int) (position.x - TILE_WIDTH);
                if (posX < 0) {
                    return true;
                }
                return isTileBlocked(posX, position.y);
            }
            case RIGHT: {
                int posX = (int) (position.x + TILE_WIDTH);
                if (posX >= rightBound) {
                    return true;
                }
                return isTileBlocked(posX, position.y);
            }
            case UP: {
                int posX = (int) (position.x + PLAYER_CENTER_OFFSET);
                int posY = (int) (position.y + TILE_HEIGHT);
                if (posX < rightBound && posY < topBound) {
                    return isTileBlocked(posX, posY);
                }
                return true;
            }
            case DOWN: {
                int posY = (int) (position.y - TILE_HEIGHT);
                if (posY < 0) {
                    return true;
                }
                return isTileBlocked(position.x, posY);
            }
            default:
                return false;
        }
    }

    /**
     * An NPC blocks when it lies on the same row or column less than 64 px away in the moving
     * direction, so an NPC half-way between tiles also counts. From x=320 moving LEFT, an NPC at
     * x=288 blocks but one at 256 does not. A blocking NPC may be pushed by Strength.
     */
    private boolean checkNpcCollision(Vector2 position, NetworkProtocol.NetworkMessage.Direction direction) {
        for (Npc npc: npcMap.values()) {
            Vector2 npcPos = npc.getPosition();
            boolean blocking;
            switch (direction) {
                case LEFT:
                    blocking = npcPos.x < position.x && npcPos.x > position.x - 64 && npcPos.y == position.y;
                    break;
                case RIGHT:
                    blocking = npcPos.x > position.x && npcPos.x < position.x + 64 && npcPos.y == position.y;
                    break;
                case UP:
                    blocking = npcPos.x == position.x && npcPos.y > position.y && npcPos.y < position.y + 64;
                    break;
                case DOWN:
                    blocking = npcPos.x == position.x && npcPos.y < position.y && npcPos.y > position.y - 64;
                    break;
                default:
                    blocking = false;
                    break;
            }
            if (blocking) {
                handleStrength(direction, npc);
                return true;
            }
        }
        return false;
    }

    /**
     * The NullPointerException covers both a map without a collision layer and a cell whose tile
     * is missing.
     */
    private boolean isTileBlocked(float x, float y) {
        try {
            TiledMapTileLayer.Cell cell = collisionLayer.getCell((int) (x / TILE_WIDTH), (int) (y / TILE_HEIGHT));
            return cell != null && cell.getTile().getProperties().containsKey(BLOCKED);
        } catch (NullPointerException e) {
            // map without a collision layer
            return false;
        }
    }

    /**
     * Pushes an NPC one tile only when Strength is applied, its id is in strengthNpcs and nothing
     * blocks its destination. Our player stays locked until a trigger sees the NPC reach that
     * tile. The cast requires a NetworkNpcPlayer.
     */
    private void handleStrength(NetworkProtocol.NetworkMessage.Direction direction, Npc npc) {
        if (!ourPlayer.isStrengthApplied() || !strengthNpcs.contains((int) npc.getDatabaseId())) {
            return;
        }
        NetworkNpcPlayer strengthNpc = (NetworkNpcPlayer) npc;
        if (isStrengthNpcColliding(direction, strengthNpc)) {
            return;
        }
        soundManager.playStrengthSound();
        int targetX = (int) strengthNpc.getPosition().x;
        int targetY = (int) strengthNpc.getPosition().y;
        switch (direction) {
            case LEFT:
                targetX -= TILE_WIDTH;
                break;
            case RIGHT:
                targetX += TILE_WIDTH;
                break;
            case UP:
                targetY += TILE_HEIGHT;
                break;
            case DOWN:
                targetY -= TILE_HEIGHT;
                break;
        }
        ourPlayer.canProceed(false);
        int finalTargetX = targetX;
        int finalTargetY = targetY;
        //Unlock our player once the pushed npc reached its new tile
        strengthNpc.addNpcTrigger(new NpcTrigger() {
            @Override
            public boolean trigger(float posX, float posY) {
                if (posX == finalTargetX && posY == finalTargetY) {
                    ourPlayer.canProceed(true);
                    return true;
                }
                return false;
            }
        });
        // As in changeNPCFacingMessage, a queued direction that differs from the NPC's facing
        // turns it, so a second one is needed to actually move it.
        if (npc.getFacing() != direction) {
            npc.queueServerMovement(direction);
        }
        npc.queueServerMovement(direction);
    }

    /**
     * A pushed NPC may not land on NPCs, blocked tiles or the map edge, nor on water, any ledge or
     * a bike ledge.
     */
    private boolean isStrengthNpcColliding(NetworkProtocol.NetworkMessage.Direction direction, NetworkNpcPlayer strengthNpc) {
        Vector2 position = strengthNpc.getPosition();
        return isCollidingWithNpcOrTileLayerForStrengthNpc(direction, strengthNpc, position) || hasTileOnLayer(position, direction, surfLayer) || hasTileOnLayer(position, direction, ledgesUp)
                || hasTileOnLayer(position, direction, ledgesDown) || hasTileOnLayer(position, direction, ledgesRight) || hasTileOnLayer(position, direction, ledgesLeft) || hasTileOnLayer(position, direction, bikeLedge);
    }

    /**
     * Checks other NPCs on the target tile, then the map bounds and the Blocked property. A
     * missing cell throws and is caught, which counts as free.
     */
    private boolean isCollidingWithNpcOrTileLayerForStrengthNpc(NetworkProtocol.NetworkMessage.Direction direction, NetworkNpcPlayer strengthNpc, Vector2 position) {
        try {
            switch (direction) {
                case LEFT: {
                    for (Npc npc: npcMap.values()) {
                        if (npc.getDatabaseId() != strengthNpc.getDatabaseId() && npc.getPosition().x == position.x - TILE_WIDTH && npc.getPosition().y == position.y) {
                            return true;
                        }
                    }
                    int posX = (int) (position.x - TILE_WIDTH);
                    if (posX < 0) {
                        return true;
                    }
                    return collisionLayer.getCell(posX / TILE_WIDTH, (int) (position.y / TILE_HEIGHT)).getTile().getProperties().containsKey(BLOCKED);
                }
                case RIGHT: {
                    for (Npc npc: npcMap.values()) {
                        if (npc.getDatabaseId() != strengthNpc.getDatabaseId() && npc.getPosition().x == position.x + TILE_WIDTH && npc.getPosition().y == position.y) {
                            return true;
                        }
                    }
                    int posX = (int) (position.x + TILE_WIDTH);
                    if (posX >= rightBound) {
                        return true;
                    }
                    return collisionLayer.getCell(posX / TILE_WIDTH, (int) (position.y / TILE_HEIGHT)).getTile().getProperties().containsKey(BLOCKED);
                }
                case UP: {
                    for (Npc npc: npcMap.values()) {
                        if (npc.getDatabaseId() != strengthNpc.getDatabaseId() && npc.getPosition().x == position.x && npc.getPosition().y == position.y + TILE_HEIGHT) {
                            return true;
                        }
                    }
                    int posX = (int) (position.x + PLAYER_CENTER_OFFSET);
                    int posY = (int) (position.y + TILE_HEIGHT);
                    if (posX < rightBound && posY < topBound) {
                        return collisionLayer.getCell(posX / TILE_WIDTH, posY / TILE_HEIGHT).getTile().getProperties().containsKey(BLOCKED);
                    }
                    return true;
                }
                case DOWN: {
                    for (Npc npc: npcMap.values()) {
                        if (npc.getDatabaseId() != strengthNpc.getDatabaseId() && npc.getPosition().x == position.x && npc.getPosition().y == position.y - TILE_HEIGHT) {
                            return true;
                        }
                    }
                    int posY = (int) (position.y - TILE_HEIGHT);
                    if (posY < 0) {
                        return true;
                    }
                    return collisionLayer.getCell((int) (position.x / TILE_WIDTH), posY / TILE_HEIGHT).getTile().getProperties().containsKey(BLOCKED);
                }
                default:
                    return false;
            }
        } catch (Exception e) {
            // no collision cell on the target tile
            return false;
        }
    }

    /**
     * Moving onto a ledge tile of any other direction is blocked when its tile is marked Blocked.
     * The moving direction's own ledge layer is not checked, so a ledge can be entered along its
     * direction.
     */
    private boolean isCollidingWithLedge(Vector2 position, NetworkProtocol.NetworkMessage.Direction direction) {
        switch (direction) {
            case LEFT: {
                int tileX = (int) (position.x - TILE_WIDTH) / TILE_WIDTH;
                int tileY = (int) (position.y / TILE_HEIGHT);
                return isBlockedLedgeTile(ledgesUp, tileX, tileY) || isBlockedLedgeTile(ledgesDown, tileX, tileY) || isBlockedLedgeTile(ledgesRight, tileX, tileY);
            }
            case RIGHT: {
                int tileX = (int) (position.x + TILE_WIDTH) / TILE_WIDTH;
                int tileY = (int) (position.y / TILE_HEIGHT);
                return isBlockedLedgeTile(ledgesUp, tileX, tileY) || isBlockedLedgeTile(ledgesDown, tileX, tileY) || isBlockedLedgeTile(ledgesLeft, tileX, tileY);
            }
            case UP: {
                int tileX = (int) (position.x + PLAYER_CENTER_OFFSET) / TILE_WIDTH;
                int tileY = (int) (position.y + TILE_HEIGHT) / TILE_HEIGHT;
                return isBlockedLedgeTile(ledgesDown, tileX, tileY) || isBlockedLedgeTile(ledgesLeft, tileX, tileY) || isBlockedLedgeTile(ledgesRight, tileX, tileY);
            }
            case DOWN: {
                int tileX = (int) (position.x / TILE_WIDTH);
                int tileY = (int) (position.y - TILE_HEIGHT) / TILE_HEIGHT;
                return isBlockedLedgeTile(ledgesUp, tileX, tileY) || isBlockedLedgeTile(ledgesLeft, tileX, tileY) || isBlockedLedgeTile(ledgesRight, tileX, tileY);
            }
            default:
                return false;
        }
    }

    /**
     * A null layer or a missing cell both count as not blocked.
     */
    private static boolean isBlockedLedgeTile(TiledMapTileLayer ledgeLayer, int tileX, int tileY) {
        if (ledgeLayer == null) {
            return false;
        }
        try {
            return ledgeLayer.getCell(tileX, tileY).getTile().getProperties().containsKey(BLOCKED);
        } catch (Exception e) {
            // no ledge cell on this tile
            return false;
        }
    }

    /**
     * Replaces the warp list and its particles; disposeAll removes every particle, which is why
     * callers run it before initParticles. A warp at cell (4,2) on a 20-row map gets its particle
     * at (144,560). On the test client it also maps warp rectangles to targets, loading each
     * target map once to read its height.
     */
    private void setWarpLayer(List<NetworkProtocol.NetworkMessage.WarpObjectMessage> warpObjectMessages) {
        warpObjectList.clear();
        for (NetworkProtocol.NetworkMessage.WarpObjectMessage message: warpObjectMessages) {
            warpObjectList.add(message);
        }
        particleManager.disposeAll();
        for (NetworkProtocol.NetworkMessage.WarpObjectMessage objectMessage: warpObjectList) {
            if (objectMessage.getShowParticle()) {
                particleManager.createWarpParticle(objectMessage.getCellX() * TILE_WIDTH + PLAYER_CENTER_OFFSET, (mapHeight - 1 - objectMessage.getCellY()) * TILE_HEIGHT + PLAYER_CENTER_OFFSET);
            }
        }
        testMapWarps.clear();
        if (EditorUtils.isTestClient()) {
            MapLayer warpLayer = currentMap.getLayers().get(WARP_LAYER);
            if (warpLayer != null) {
                Map<Integer, TiledMap> mapsToWarpOn = new HashMap<>();
                for (MapObject object: warpLayer.getObjects()) {
                    if (!(object instanceof RectangleMapObject)) {
                        throw new GdxRuntimeException("Invalid map object found " + object);
                    }
                    RectangleMapObject warpObject = (RectangleMapObject) object;
                    int cellX = (int) warpObject.getRectangle().x / TILE_WIDTH;
                    int cellY = (int) warpObject.getRectangle().y / TILE_HEIGHT;
                    int targetMapId = Integer.parseInt(warpObject.getProperties().get("mapId", String.class));
                    if (Gdx.files.internal(MAPS_LOCATION_BASE + targetMapId + ".blaze").exists()) {
                        if (!mapsToWarpOn.containsKey(targetMapId)) {
                            mapsToWarpOn.put(targetMapId, loadMap(targetMapId));
                        }
                        int height = mapsToWarpOn.get(targetMapId).getProperties().get(HEIGHT, Integer.class);
                        int warpTileX = Integer.parseInt(warpObject.getProperties().get("newMapX", String.class)) * TILE_WIDTH;
                        // Flips the target row using the target map's height. Height 40 with
                        // newMapY 5, for example, gives pixel y (40-1-5)*32 = 1088.
                        int warpTileY = (height - 1 - Integer.parseInt(warpObject.getProperties().get("newMapY", String.class))) * TILE_HEIGHT;
                        if (!testMapWarps.containsKey(cellX)) {
                            testMapWarps.put(cellX, new HashMap<>());
                        }
                        testMapWarps.get(cellX).put(cellY, new ToolWarp(warpTileX, warpTileY, targetMapId));
                    }
                }
            }
        }
    }

    /**
     * Set the cameras combined matrix and clipping rectangle
     *
     * @param combined        camera's combined matrix
     * @param cameraX         x position of camera
     * @param cameraY         y position of camera
     * @param viewPortWidth   camera's viewport width
     * @param viewPortHeight  camera's viewport height
     */
    public void setCombinedMatrix(Matrix4 combined, float cameraX, float cameraY, float viewPortWidth, float viewPortHeight) {
        // Copies all 16 matrix values instead of keeping a reference to the camera's matrix.
        System.arraycopy(combined.val, 0, this.combined.val, 0, 16);
        float halfViewPortWidth = viewPortWidth * 0.5f;
        x1 = cameraX - halfViewPortWidth;
        x2 = cameraX + halfViewPortWidth;
        float halfViewPortHeight = viewPortHeight * 0.5f;
        y1 = cameraY - halfViewPortHeight;
        y2 = cameraY + halfViewPortHeight;
    }

    /**
     * Scales the viewport by zoom, so the culling bounds match what is visible. A camera at x=640
     * with viewport 800 and zoom 0.5 gives x1=440 and x2=840.
     */
    public void setCombinedMatrix(OrthographicCamera camera) {
        setCombinedMatrix(camera.combined, camera.position.x, camera.position.y, camera.viewportWidth * camera.zoom, camera.viewportHeight * camera.zoom);
    }


    /**
     * Skipped entirely when weather and particles are off. The ShaderBatch is the one the renderer
     * was built with, so renderer.getBatch() draws into the batch begun here. The view is reset
     * afterwards for later map drawing.
     */
    @Override
    public void renderParticles(float delta, OrthographicCamera gameCamera) {
        if (!this.weatherAndParticlesEnabled) {
            return;
        }
        batch.setNoShader();
        batch.begin();
        particleManager.drawParticles(renderer.getBatch(), delta);
        if (!isMapLoading()) {
            if (this.weather != Weather.NONE && StringUtils.isNotBlank(this.weather.getParticleFileName())) {
                weatherParticle.setPosition(gameCamera.position.x, gameCamera.position.y);
                for (ParticleEmitter emitter: weatherParticle.getEmitters()) {
                    // Resetting the duration timer every frame keeps non-continuous emitters
                    // running indefinitely.
                    emitter.durationTimer = 0;//Never time out the particles present outside view
                }
                weatherParticle.update(delta);
                weatherParticle.draw(renderer.getBatch());
            }
        }
        batch.end();
        renderer.setView(gameCamera);
    }

    /**
     * Swaps weather sounds and, when the new weather has a particle file, starts its effect.
     * Changing to NONE keeps the old effect object, but it is no longer drawn.
     */
    @Override
    public void changeWeather(NetworkProtocol.NetworkMessage.MapWeatherChangeMessage mapWeatherChangeMessage) {
        this.weather = Weather.getById(mapWeatherChangeMessage.getWeatherId());
        soundManager.stopWeatherMusic();
        soundManager.setWeatherSoundEffect(this.weather);
        if (this.weather != Weather.NONE && StringUtils.isNotBlank(this.weather.getParticleFileName())) {
            this.weatherParticle = assetLoader.get(weather.getParticleFileName(), ParticleEffect.class);
            this.weatherParticle.setPosition(Gdx.graphics.getWidth() / 2.0f, Gdx.graphics.getHeight());
            this.weatherParticle.start();
        }
    }

    /**
     * The cast requires the id to belong to a NetworkNpcPlayer; other Npc types throw
     * ClassCastException.
     */
    @Override
    public Optional<NetworkNpcPlayer> getNpcPlayer(long trainerId) {
        Npc enemyPlayer = npcMap.get(trainerId);
        if (enemyPlayer != null) {
            return Optional.of((NetworkNpcPlayer) enemyPlayer);
        }
        return Optional.empty();
    }

    @Override
    public Optional<EnemyPlayer> getEnemyPlayer(long trainerId) {
        return Optional.ofNullable(enemyMap.get(trainerId));
    }


    /**
     * Each rectangle on the particle layer spawns an effect at its centre, named by its "name"
     * property or "explosion" when that is missing. Other shapes are ignored.
     */
    private void initParticles() {
        MapLayer particleLayer = currentMap.getLayers().get(PARTICLE_LAYER);
        if (particleLayer != null) {
            for (MapObject mapObject: particleLayer.getObjects()) {
                if (mapObject instanceof RectangleMapObject) {
                    float x = ((RectangleMapObject) mapObject).getRectangle().x + ((RectangleMapObject) mapObject).getRectangle().width / 2.0f;
                    float y = ((RectangleMapObject) mapObject).getRectangle().y + ((RectangleMapObject) mapObject).getRectangle().height / 2.0f;
                    String name = mapObject.getProperties().get("name", "explosion", String.class);
                    particleManager.loadParticleSafe(x, y, name);
                }
            }
        }
    }

    /**
     * Every object on the sound layer is cast to a rectangle, so other shapes there throw.
     */
    private void initSounds() {
        soundManager.clearAmbientMusic();
        sounds.clear();
        MapLayer soundLayer = currentMap.getLayers().get(SOUND_LAYER);
        if (soundLayer != null) {
            MapObjects objects = soundLayer.getObjects();
            for (MapObject object: objects) {
                sounds.add(new SoundBox((RectangleMapObject) object));
            }
        }
    }

    /**
     * Disposes the old map's animation data and then indexes the new one by cell. Cells sharing a
     * doorId share one MapAnimation. A DOOR cell sets that animation up at its own pixel position
     * and starts OPEN; any other type names the starting AnimationState directly. Non-rectangle
     * objects throw.
     */
    private void initMapAnimations() {
        for (IntMap<MapAnimationData> animationsAtX: mapAnimation.values()) {
            for (IntMap.Entry<MapAnimationData> entry: animationsAtX) {
                entry.value.dispose();
            }
        }
        mapAnimation.clear();
        animationsOnMap.clear();
        MapLayer animationLayer = currentMap.getLayers().get(ANIMATION_LAYER);
        IntMap<MapAnimation> animations = new IntMap<>();
        if (animationLayer == null) {
            return;
        }
        for (MapObject object: animationLayer.getObjects()) {
            if (!(object instanceof RectangleMapObject)) {
                throw new GdxRuntimeException("Other shapes present on the layer " + object);
            }
            RectangleMapObject doorObject = (RectangleMapObject) object;
            String animationType = doorObject.getProperties().get("type", String.class);
            int doorId = Integer.parseInt(doorObject.getProperties().get("doorId", String.class));
            int cellX = (int) doorObject.getRectangle().x / TILE_WIDTH;
            int cellY = (int) doorObject.getRectangle().y / TILE_HEIGHT;
            if (!animations.containsKey(doorId)) {
                animations.put(doorId, new MapAnimation(doorId));
            }
            MapAnimation animatingDoor = animations.get(doorId);
            animationsOnMap.add(animatingDoor);
            MapAnimation.AnimationState state;
            if (animationType.equalsIgnoreCase("DOOR")) {
                MapAnimationType animationName = MapAnimationType.valueOf(doorObject.getProperties().get("name", String.class));
                animatingDoor.setUp(animationName, cellX * TILE_WIDTH, cellY * TILE_HEIGHT);
                state = MapAnimation.AnimationState.OPEN;
            } else {
                state = MapAnimation.AnimationState.valueOf(animationType);
            }
            if (!mapAnimation.containsKey(cellX)) {
                mapAnimation.put(cellX, new IntMap<>());
            }
            mapAnimation.get(cellX).put(cellY, new MapAnimationData(state, animatingDoor));
        }
    }


    /**
     * Rectangles become lamps at their centre and polylines become boundary lights that may blink.
     * Polygons become mining cone lights when they carry a "mining" key and boundary lights
     * without distance or blink otherwise. "distance" must be an integer string and defaults to
     * 30.
     */
    private Array<MapLight> buildLightShapes(com.badlogic.gdx.maps.Map map, String defaultMapColor) {
        //open the light shapes layer
        Array<MapLight> positions = new Array<>();
        if (map.getLayers().get(LIGHT_LAYER) != null) {
            MapObjects objects = map.getLayers().get(LIGHT_LAYER).getObjects();
            for (MapObject mapObject: objects) {
                if (mapObject instanceof RectangleMapObject) {
                    LampLight light = new LampLight();
                    light.posX = (((RectangleMapObject) mapObject).getRectangle().x + ((RectangleMapObject) mapObject).getRectangle().width / 2);
                    light.posY = (((RectangleMapObject) mapObject).getRectangle().y + ((RectangleMapObject) mapObject).getRectangle().height / 2);
                    light.hex = mapObject.getProperties().get("color", defaultMapColor, String.class);
                    light.distance = Integer.parseInt(mapObject.getProperties().get("distance", "30", String.class));
                    positions.add(light);
                }
                if (mapObject instanceof PolylineMapObject) {
                    BoundaryLight light = new BoundaryLight();
                    light.hex = mapObject.getProperties().get("color", defaultMapColor, String.class);
                    light.vertices = ((PolylineMapObject) mapObject).getPolyline().getTransformedVertices();
                    light.blink = Boolean.parseBoolean(mapObject.getProperties().get("blink", "false", String.class));
                    light.distance = Integer.parseInt(mapObject.getProperties().get("distance", "30", String.class));
                    positions.add(light);
                }
                if (mapObject instanceof PolygonMapObject) {
                    boolean isMiningLight = mapObject.getProperties().containsKey("mining");

                    if (isMiningLight) {
                        Polygon polygon = ((PolygonMapObject) mapObject).getPolygon();
                        float[] vertices = polygon.getTransformedVertices();
                        positions.add(createFrustumConeLight(vertices, polygon));
                    } else {
                        BoundaryLight light = new BoundaryLight();
                        light.hex = mapObject.getProperties().get("color", defaultMapColor, String.class);
                        light.vertices = ((PolygonMapObject) mapObject).getPolygon().getTransformedVertices();
                        positions.add(light);
                    }

                }
            }
        }
        return positions;
    }

    /**
     * The tip is whichever of the three vertices lies farthest from the midpoint of the second and
     * third, and the direction runs from the tip to that midpoint. For v1=(0,0), v2=(96,-32),
     * v3=(96,32), the tip is v1 and the angle is 0. The longer edge from v1, about 101.2 px, gives
     * a reach of 101.2/32*100 ≈ 316.
     */
    private MiningLight createFrustumConeLight(float[] vertices, Polygon polygon) {
        Vector2 origin = new Vector2(polygon.getX(), polygon.getY());

        float coneDegree = calculateConeWidth(vertices);

        // Extract triangle vertices (assuming transformed coordinates)
        Vector2 v1 = new Vector2(vertices[0], vertices[1]);
        Vector2 v2 = new Vector2(vertices[2], vertices[3]);
        Vector2 v3 = new Vector2(vertices[4], vertices[5]);

        Vector2 baseCentroid = new Vector2((v2.x + v3.x) / 2.0f, (v2.y + v3.y) / 2.0f);
        Vector2 tip = v1.dst2(baseCentroid) > v2.dst2(baseCentroid) ? v1 : v2;
        tip = tip.dst2(baseCentroid) > v3.dst2(baseCentroid) ? tip : v3;

        Vector2 direction = baseCentroid.sub(tip);
        float angle = (direction.angleDeg());

        // Estimate the distance as the longer of the two edges starting at the first vertex
        float distanceV1 = v1.dst(v2);
        float distanceV2 = v1.dst(v3);
        float distance = Math.max(distanceV1, distanceV2);

        float lightDistance = (distance / 32) * 100;
        return new MiningLight(origin, angle, lightDistance, coneDegree * 0.5f);
    }

    /**
     * Returns 360 minus the angle libGDX's Vector2.angleDeg reports for the edge to the second
     * vertex, measured against the edge to the third. The caller halves the result.
     */
    public float calculateConeWidth(float[] vertices) {
        Vector2 tip = new Vector2(vertices[0], vertices[1]);
        Vector2 base1 = new Vector2(vertices[2], vertices[3]);
        Vector2 base2 = new Vector2(vertices[4], vertices[5]);

        Vector2 vectorA = new Vector2(base1.x - tip.x, base1.y - tip.y);
        Vector2 vectorB = new Vector2(base2.x - tip.x, base2.y - tip.y);

        float internalAngle = vectorA.angleDeg(vectorB);

        return 360 - internalAngle;
    }


    /**
     * Network players are built with outfit, mount, HUD and optional follower, then get headlights
     * if the environment needs them. Server NPCs replace any NPC already under the same id. The
     * admin level is indexed into AdminLevel.values(), so it must be a valid ordinal.
     */
    @Override
    public void addEnemyPlayer(OrthographicCamera gameCamera, NetworkProtocol.NetworkMessage.EnemyInitMessage message, Stage secondaryStage) {
        PlayerStatisticsAndAchievementsDataWrapper achievementsDataWrapper = UIUtils.getAsset("assets/achievement/achievement_data", PlayerStatisticsAndAchievementsDataWrapper.class);
        Title title = achievementsDataWrapper.getTitleOrEmpty(message.getTitleId());
        if (message.getEnemyType() == NetworkProtocol.NetworkMessage.EnemyType.Network) {
            NetworkProtocol.NetworkMessage.PaperDollMessage paperDollMessage = message.getPaperDollMessage();
            AdminLevel adminLevel = AdminLevel.values()[message.getAdminLevel()];
            boolean showFollowPokemon = message.getShowFollowPokemon();
            EnemyPlayer player;
            player = new EnemyPlayer(message.getUserName(), title, message.getId(), new Vector2(message.getPosX(), message.getPoxY()), message.getFacing(), new Queue<NetworkProtocol.NetworkMessage.Direction>(),
                    adminLevel, PlayerMountsKt.createForOppNetworkPlayer(message),
                    AnimationFactory.forNetworkPlayers(paperDollMessage.getPaperDollsList(), paperDollMessage.getEyesId(), paperDollMessage.getSkinId(), message.getFacing()), !message.getIsUnderBridge(), HUDKt.createOpponentPlayerHUD(message.getUserName(), secondaryStage, shouldDrawNames, false, message
                    .hasCrewLogoId() ? Integer.valueOf(message.getCrewLogoId()) : null, gameCamera), showFollowPokemon);
            if (message.hasFollowingPokemon()) {
                player.setupPartyLeader(message.getFollowingPokemon().getPokedexNumber(), message.getFollowingPokemon().getShiny(), message.getFollowingPokemon().getParticleId(), message.getFollowingPokemon()
                        .getAlpha());
                player.updatePartyLeaderPosition();
            }
            player.updateAnimations();
            updateMountLightsIfNeeded(player);
            this.enemyMap.put(player.getDatabaseId(), player);

        } else {
            System.out.println("Adding enemy player " + message.getId());
            removeNpc(message.getId());//If we had an npc with these id removing it first
            Npc player = NetworkNpcPlayerKt.createServerNpc(message, secondaryStage, gameCamera);
            this.npcMap.put(player.getDatabaseId(), player);
        }
    }


    /**
     * Adds the dynamax NPC. Only the first one of an invasion darkens the map, through showDark
     * with a fixed hex colour, so caves, flash maps and indoor maps keep their own setup.
     */
    @Override
    public void addDynamaxPokemonAndLightTheEnvironment(NetworkProtocol.NetworkMessage.DynamaxAttackNpcInitMessage message, Stage secondaryStage, OrthographicCamera gameCamera) {
        NetworkProtocol.NetworkMessage.EnemyInitMessage npc = message.getEnemy();
        Npc player = new NetworkNpcPlayer.DynamaxServerNpc(npc.getUserName(), npc.getId(), new Vector2(npc.getPosX(), npc.getPoxY()), npc.getFacing(), secondaryStage, Math.max(npc.getSpriteNum(), 1), message.getCurrentHp(), message.getMaxHp(), gameCamera);
        this.npcMap.put(player.getDatabaseId(), player);
        if (!isDynamaxInvasionHappening) {
            isDynamaxInvasionHappening = true;
            showDark(NIGHT_LIGHT_FACTOR, Color.valueOf("ab636d"));
        }
    }

    /**
     * Removes the listed NPCs and restores the lighting of the current time of day.
     */
    @Override
    public void endDynamaxInvasion(NetworkProtocol.NetworkMessage.DynamaxInvasionOverMessage message) {
        isDynamaxInvasionHappening = false;
        for (Integer id: message.getNpcIdsList()) {
            removeNpc(id);
        }
        TimeOfDay.getCurrentTimeOfDay().getEnvironmentAndSetMapLights(this);
    }

    /**
     * Only dynamax NPCs have an HP bar; other ids are ignored.
     */
    @Override
    public void handleDynamaxHpUpdateMessage(NetworkProtocol.NetworkMessage.DynamaxAttackNpcHUDHpUpdateMessage dynamaxAttackNpcHUDHpUpdateMessage) {
        Npc npc = this.npcMap.get(dynamaxAttackNpcHUDHpUpdateMessage.getNpcId());
        if (npc != null && npc instanceof NetworkNpcPlayer.DynamaxServerNpc) {
            ((NetworkNpcPlayer.DynamaxServerNpc) npc).updateHp(dynamaxAttackNpcHUDHpUpdateMessage.getChangedHp(), dynamaxAttackNpcHUDHpUpdateMessage.getHpAfterChange());
        }
    }


    /**
     * Two passes: all shadows first, then all sprites, so no shadow is drawn over another NPC.
     * NPCs more than 64 px outside the view are culled.
     */
    private void renderNpcPlayers() {
        for (Npc player: npcMap.values()) {
            float top = player.getPosition().y + 64;
            float bottom = player.getPosition().y - 64;
            float left = player.getPosition().x - 64;
            float right = player.getPosition().x + 64;
            if (right < x1 || left > x2 || top < y1 || bottom > y2) {
                continue;
            }
            player.renderShadow(renderer.getBatch());
        }
        for (Npc player: npcMap.values()) {
            float top = player.getPosition().y + 64;
            float bottom = player.getPosition().y - 64;
            float left = player.getPosition().x - 64;
            float right = player.getPosition().x + 64;
            if (right < x1 || left > x2 || top < y1 || bottom > y2) {
                continue;
            }
            player.render(renderer.getBatch());
        }
    }

    /**
     * Draws only opponents on the given bridge level, culled with the same 64 px margin as NPCs.
     */
    public void renderEnemyPlayers(boolean isOverBridge) {
        for (EnemyPlayer player: enemyMap.values()) {
            if (player.isOverBridge() != isOverBridge) {
                continue;
            }
            float top = player.getPosition().y + 64;
            float bottom = player.getPosition().y - 64;
            float left = player.getPosition().x - 64;
            float right = player.getPosition().x + 64;
            if (right < x1 || left > x2 || top < y1 || bottom > y2) {
                continue;
            }
            player.render(renderer.getBatch());
        }
    }

    /**
     * Draws an opponent one tile directly below our player again after our player, so its sprite
     * overlaps ours.
     */
    private void renderTopOfEnemyPlayersIfBelowUs(boolean isOverBridge) {
        for (EnemyPlayer player: enemyMap.values()) {
            if (player.isOverBridge() != isOverBridge) {
                continue;
            }
            if (player.getPosition().x == ourPlayer.getPosition().x && player.getPosition().y == ourPlayer.getPosition().y - 32) {
                player.render(renderer.getBatch());
            }
        }
    }

    /**
     * Each NPC gets our player's y so it can decide whether to draw its top part over ours.
     */
    @Override
    public void renderTopOfNpcPlayers() {
        for (Npc player: npcMap.values()) {
            player.renderOnTop(renderer.getBatch(), ourPlayer.getPosition().y);
        }
    }

    /**
     * Marks a dialog as shown and then either opens the speech right away or waits for the NPC to
     * walk its queued path and reach the trigger tile. On completion it clears the dialog flag and
     * reports to the server with the speech id for CLIENT_SPEECH or -1 otherwise; after a walk,
     * the report is sent only when requested.
     */
    @Override
    public void addTriggerOnNpc(NetworkProtocol.NetworkMessage.NpcMovementTriggerMessage message, Stage stage) {
        NetworkNpcPlayer npcPlayer = (NetworkNpcPlayer) npcMap.get(message.getNpcId());
        if (npcPlayer == null) {
            return;
        }
        dialogShown(true);
        if (message.hasOpponentMovementMessage()) {
            npcPlayer.addNpcTrigger((x, y) -> {
                if (x == message.getTriggerPosX() && y == message.getTriggerPosY()) {
                    new TriggeringSpeechDialog(npcPlayer.getBaseSpriteId(), npcPlayer.getUserName(), getSpeech(message), stage, this, true, () -> {
                        if (message.getSendMessageOnTriggerDone()) {
                            networkService.sendTcp(messageFactory.getTriggerCompletionMessage(message.getNpcId(), message.getMapId(), message.getType() == NetworkProtocol.NetworkMessage.SpeechMessageType.CLIENT_SPEECH ? message.getSpeechId() : -1));
                        }
                        dialogShown(false);
                    }, new NpcSpeechEventListener(npcPlayer));
                    return true;
                }
                return false;
            });
            for (NetworkProtocol.NetworkMessage.Direction direction: message.getOpponentMovementMessage().getDirectionsList()) {
                npcPlayer.queueServerMovement(direction);
            }
        } else {
            new TriggeringSpeechDialog(npcPlayer.getBaseSpriteId(), npcPlayer.getUserName(), getSpeech(message), stage, this, true, () -> {
                networkService.sendTcp(messageFactory.getTriggerCompletionMessage(message.getNpcId(), message.getMapId(), message.getType() == NetworkProtocol.NetworkMessage.SpeechMessageType.CLIENT_SPEECH ? message.getSpeechId() : -1));
                dialogShown(false);
            }, new NpcSpeechEventListener(npcPlayer));
        }
    }

    private Speech getSpeech(NetworkProtocol.NetworkMessage.NpcMovementTriggerMessage message) {
        return speechManager.getSpeech(message, ourPlayer);
    }

    /**
     * Frame order defines depth: back layers; players under the bridge; bridge layers; NPCs and
     * rear pickaxes; players over the bridge; NPC tops and front pickaxes; front layers. The batch
     * is begun and ended only here, because the custom renderer's begin and end do not touch it.
     */
    @Override
    public void renderPlayersAndUI(OrthographicCamera gameCamera) {
        if (mapLoading) {
            return;
        }
        setCombinedMatrix(gameCamera);
        moveOurPlayer(ourPlayer);
        moveEnemyPlayers();
        GdxProfilerUtilsKt.reset();
        renderer.getBatch().begin();
        renderBackMapLayers(gameCamera, ourPlayer);
        GdxProfilerUtilsKt.updateLabelsForMapBackLayer();
        GdxProfilerUtilsKt.reset();
        beginRenderForPlayers();
        renderEnemyPlayers(false);
        renderOurPlayer(false);
        renderTopOfEnemyPlayersIfBelowUs(false);
        if (bridgeLayers.length > 0) {
            if (!isIndoorMap && !skipContrasts) {
                setHighContrast();
            }
            renderer.render(bridgeLayers);
        }
        beginRenderForPlayers();
        renderNpcPlayers();
        renderPickaxesThatDrawBelowPlayers();
        renderEnemyPlayers(true);
        renderOurPlayer(true);
        renderTopOfEnemyPlayersIfBelowUs(true);
        renderTopOfNpcPlayers();
        renderPickaxesThatDrawOnTopOfPlayers();
        GdxProfilerUtilsKt.updatePlayerAndBridgeLabels();
        GdxProfilerUtilsKt.reset();
        renderMapFrontLayers();
        renderer.getBatch().end();
        GdxProfilerUtilsKt.updateLabelsForMapFrontLayer();
        positionSecondaryStageUI(gameCamera);
    }

    /**
     * Pickaxes of players facing down are drawn after the players, so they appear in front.
     */
    private void renderPickaxesThatDrawOnTopOfPlayers() {
        for (PickaxeNpc pickaxe: pickaxeAnimations.values()) {
            if (pickaxe != null && pickaxe.getFacing() == NetworkProtocol.NetworkMessage.Direction.DOWN) {
                pickaxe.render(batch);
            }
        }
    }

    private void renderPickaxesThatDrawBelowPlayers() {
        for (PickaxeNpc pickaxe: pickaxeAnimations.values()) {
            if (pickaxe != null && pickaxe.getFacing() != NetworkProtocol.NetworkMessage.Direction.DOWN) {
                pickaxe.render(batch);
            }
        }
    }

    /**
     * Our player is drawn only in the pass for its own bridge level.
     */
    private void renderOurPlayer(boolean isOverBridge) {
        if (isOverBridge == ourPlayer.isOverBridge()) {
            ourPlayer.render(renderer.getBatch());
        }
    }


    /**
     * Passes the current time of day to the batch's contrast shader; before the first time-of-day
     * call it is null.
     */
    private void setHighContrast() {
        batch.setSexyColors(dayNightCycleType);
    }

    /**
     * Surfing outside dive maps wins, with a separate id on Halloween maps; dive maps come next,
     * and the map's own background is the default.
     */
    @Override
    public int getBattleBackgroundId() {
        if (isHalloweenMap() && ourPlayer.isSurfing() && (!this.isDiveMap)) {
            return 104;
        } else if (ourPlayer.isSurfing() && (!this.isDiveMap)) {
            return 14;
        } else if (isDiveMap) {
            return 8;
        }
        return mapMetadataProvider.getBattleBackgroundId(mapId);
    }

    @Override
    public ShaderBatch getBatch() {
        return batch;
    }

    /**
     * Opens the first NPC speech whose trigger tile equals our player's exact pixel position,
     * regardless of facing.
     */
    @Override
    public boolean tryTriggerNpc(Stage stage, OrthographicCamera gameCamera) {
        for (NPCInfo info: infoMap.values()) {
            for (NpcTriggerLocation trigger: info.triggers) {
                if (trigger.positionX == (int) ourPlayer.getPosition().x && trigger.positionY == (int) ourPlayer.getPosition().y) {
                    Npc npc = npcMap.get(info.id);
                    if (info.speech.size() > 0) {
                        BasicStringCollectionDialog dialog = new BasicStringCollectionDialog(info.speech, stage, this, true, info.sprite, info.id, info.npcName, info.drawMugshot, new NpcSpeechEventListener(npc));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Like the other overload, but it also requires the NPC to still be in npcMap.
     */
    @Override
    public boolean tryTriggerNpc(int posX, int posY, Stage stage, OrthographicCamera gameCamera) {
        for (NPCInfo info: infoMap.values()) {
            for (NpcTriggerLocation trigger: info.triggers) {
                if (trigger.positionX == (int) ourPlayer.getPosition().x && trigger.positionY == (int) ourPlayer.getPosition().y) {
                    Npc npc = npcMap.get(info.id);
                    if (npc != null) {
                        if (info.speech.size() > 0) {
                            BasicStringCollectionDialog dialog = new BasicStringCollectionDialog(info.speech, stage, this, true, info.sprite, info.id, info.npcName, info.drawMugshot, new NpcSpeechEventListener(npc));
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    @Override
    public void addTaskToRunOnDialogShown(Runnable task) {
        this.dialogShowTasks.add(task);
    }

    @Override
    public void addTaskToRunOnDialogRemoved(Runnable task) {
        this.dialogRemovedTasks.add(task);
    }

    /**
     * Disposes entities, map and renderer. On the test client it then saves our player's position
     * and map id to assets/server.properties.
     */
    @Override
    public void dispose() {
        for (EnemyPlayer enemyPlayer: enemyMap.values()) {
            enemyPlayer.dispose();
        }
        for (PickaxeNpc enemyPlayer: pickaxeAnimations.values()) {
            enemyPlayer.dispose();
        }
        for (Npc enemyPlayer: npcMap.values()) {
            enemyPlayer.dispose();
        }
        this.ourPlayer.dispose();
        this.currentMap.dispose();
        renderer.dispose();
        if (EditorUtils.isTestClient()) {
            try (InputStream input = new FileInputStream("assets/server.properties");) {
                Properties prop = new Properties();
                prop.load(input);
                prop.setProperty("test.client.posX", String.valueOf(this.ourPlayer.getPosition().x));
                prop.setProperty("test.client.posY", String.valueOf(this.ourPlayer.getPosition().y));
                prop.setProperty("test.client.map", String.valueOf(this.mapId));
                prop.store(new FileOutputStream("assets/server.properties"), "Saved on " + LocalDate.now());
            } catch (IOException e) {
                throw new GdxRuntimeException(e);
            }
        }
    }

    @Override
    public void setSpeechDialogClosingInstant(Instant instant) {
        this.speechWindowClosingInstant = instant;
    }

    @Override
    public Instant getSpeechDialogClosingInstant() {
        return speechWindowClosingInstant;
    }

    @Override
    public void setUIWindowClosingTimeToNow() {
        uiWindowClosingTime = Instant.now();
    }

    @Override
    public Instant getUIWindowClosingTime() {
        return uiWindowClosingTime;
    }


    /**
     * The clicked tile is compared with each static client NPC's position divided by 32, so only
     * an NPC standing exactly on a tile matches. The matching NPC is opened for editing with its
     * file id (minus 1000); otherwise a creation dialog opens at the flipped coordinates.
     */
    @Override
    public void middleClickCheckNPC(int trainerX, int trainerY, Stage stage, Stage secondaryStage, OrthographicCamera gameCamera) {
        Vector2 serverCoordinates = getNonInvertedTiledCoordinates(trainerX, trainerY);
        for (Npc x: npcMap.values()) {
            if (x instanceof StaticClientSpeechNpc) {
                if (trainerX == x.getPosition().x / TILE_WIDTH && trainerY == x.getPosition().y / TILE_HEIGHT) {
                    StaticClientSpeechNpc npc = (StaticClientSpeechNpc) x;
                    int spriteNum = npc.getSpriteNum();
                    long npcId = npc.getDatabaseId() - CLIENT_NPC_ID_START;
                    String direction = npc.getFacing().toString();
                    String npcName = npc.getUserName();
                    clientNpcService.showEditStaticClientNpcDialog(this, npcId, spriteNum, direction, npcName, (int) serverCoordinates.x, (int) serverCoordinates.y, stage, secondaryStage, gameCamera, this.ourPlayer, npc.getRandomRotationEnabled(), new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                    return;
                }
            }
        }
        clientNpcService.showCreateNewStaticNpcDialog(this, (int) serverCoordinates.x, (int) serverCoordinates.y, stage, secondaryStage, gameCamera, ourPlayer);
    }


    @Override
    public boolean isDialogShown() {
        return dialogShown;
    }

    /**
     * Runs every registered show or remove task on each call, even when the flag does not change.
     */
    @Override
    public void dialogShown(boolean shown) {
        this.dialogShown = shown;
        if (shown) {
            for (Runnable task: this.dialogShowTasks) {
                task.run();
            }
        } else {
            for (Runnable task: this.dialogRemovedTasks) {
                task.run();
            }
        }
    }

    /**
     * Sends a PVP request to the first opponent whose tile centre lies within 48 px on both axes.
     * An opponent at (320,320) has its centre at 336, so a click at x=380 is 44 px away and
     * counts.
     */
    @Override
    public boolean checkForEnemyAndSendBattleRequest(float trainerX, float trainerY) {
        for (EnemyPlayer player: enemyMap.values()) {
            if (Math.abs(trainerX - player.getPosition().x - PLAYER_CENTER_OFFSET) <= RADIUS && Math.abs(trainerY - player.getPosition().y - PLAYER_CENTER_OFFSET) <= RADIUS) {
                ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory().getRequestMessage(player.getDatabaseId(), NetworkProtocol.NetworkMessage.RequestType.PVP));
                return true;
            }
        }
        return false;
    }


    /**
     * Uses the same 48 px box as checkForEnemyAndSendBattleRequest, but opens the opponent's pie
     * menu.
     */
    @Override
    public boolean hasClickedOnEnemyPlayer(float trainerX, float trainerY, Stage stage, OrthographicCamera gameCamera) {
        for (EnemyPlayer player: enemyMap.values()) {
            if (Math.abs(trainerX - player.getPosition().x - PLAYER_CENTER_OFFSET) <= RADIUS && Math.abs(trainerY - player.getPosition().y - PLAYER_CENTER_OFFSET) <= RADIUS) {

                InteractDialogPieMenuKt.showPieMenuForOpponentPlayer(stage, player.getDatabaseId(), player.getUserName());
                return true;
            }
        }
        return false;
    }

    /**
     * Matches only when our player stands exactly on the clicked tile.
     */
    @Override
    public boolean hasClickedOnSelf(int trainerX, int trainerY, Stage stage, Stage secondaryStage, OrthographicCamera gameCamera) {
        if (trainerX == ourPlayer.getPosition().x / TILE_WIDTH && trainerY == ourPlayer.getPosition().y / TILE_HEIGHT) {
            InteractDialogPieMenuKt.showPieMenuForOurPlayer(stage, secondaryStage, gameCamera, ourPlayer);
            return true;
        }
        return false;
    }

    /**
     * Writes a chat line for PVP, random PVP and trade requests from opponents on this map; other
     * types and unknown senders are ignored.
     */
    @Override
    public void handleRequest(NetworkProtocol.NetworkMessage.RequestMessage message, ChatDialog chatDialog) {
        switch (message.getRequestType()) {
            case RANDOM_PVP:
            case PVP:

                EnemyPlayer requestUser = this.enemyMap.get(message.getDatabaseId());
                if (requestUser != null) {
                    String message1 = LocaleService.COMMON.get("challenged_for_pvp", message.getRequestType() == NetworkProtocol.NetworkMessage.RequestType.PVP ? "pvp" : "random", requestUser.getUserName());
                    chatDialog.addSystemMessage(message1);
                }
                return;
            case TRADE:
                EnemyPlayer requestTradeUser = this.enemyMap.get(message.getDatabaseId());
                if (requestTradeUser != null) {
                    String s = LocaleService.COMMON.get("trade_request", requestTradeUser.getUserName());
                    chatDialog.addSystemMessage(s);
                }
                break;
        }
    }


    /**
     * Returns the value just stored.
     */
    @Override
    public boolean setKeyboardLock(boolean keyboardLocked) {
        this.keyboardLock = keyboardLocked;
        return keyboardLock;
    }

    @Override
    public boolean isKeyboardUnlocked() {
        return !keyboardLock;
    }


    /**
     * Mining ores stay in npcMap until their removal animation ends, then they are removed and
     * disposed; other NPCs go at once.
     */
    @Override
    public void removeNpc(long id) {
        Npc enemyPlayer = this.npcMap.get(id);
        if (enemyPlayer != null) {
            if (enemyPlayer instanceof MiningOreNpc) {
                ((MiningOreNpc) enemyPlayer).removeAfterAnimation(new Runnable() {
                    @Override
                    public void run() {
                        npcMap.remove(id);
                        enemyPlayer.dispose();
                    }
                });
            } else {
                this.npcMap.remove(id);
                enemyPlayer.dispose();
            }
        }
    }

    /**
     * Exact pixel match, so an NPC between tiles is on neither tile.
     */
    @Override
    public boolean hasNpcOnTiles(int tileX, int tileY) {
        for (Npc x: npcMap.values()) {
            if (x.getPosition().x == tileX * TILE_WIDTH && x.getPosition().y == tileY * TILE_HEIGHT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flips between bottom-origin and top-origin rows. With mapHeight 20, tile (5,3) becomes
     * (5,16).
     */
    @Override
    public Vector2 getNonInvertedTiledCoordinates(int tileX, int tileY) {
        return new Vector2(tileX, mapHeight - 1 - tileY);
    }


    /**
     * Cut and Rock Smash remove the target NPC with a particle and sound. Strength replaces the
     * pushable id list, and Waterfall and Rock Climb only unlock those layers. Any failure shows a
     * chat notice.
     */
    @Override
    public void handleHmUseMessage(NetworkProtocol.NetworkMessage.HMUseResponseMessage hmUseResponseMessage) {
        if (hmUseResponseMessage.getSuccess()) {
            switch (hmUseResponseMessage.getHm()) {
                case CUT:
                    Npc npcRemoved = npcMap.remove(hmUseResponseMessage.getNpcId());
                    if (npcRemoved != null) {
                        particleManager.drawCutParticle(npcRemoved.getPosition());
                        soundManager.playCutSound();
                        npcRemoved.dispose();
                    }
                    break;
                case ROCK_SMASH:
                    Npc rockRemoved = npcMap.remove(hmUseResponseMessage.getNpcId());
                    if (rockRemoved != null) {
                        particleManager.drawRockSmashParticle(rockRemoved.getPosition());
                        soundManager.playRockSmashSound();
                        rockRemoved.dispose();
                    }
                    break;
                case STRENGTH:
                    strengthNpcs.clear();
                    strengthNpcs.addAll(ArrayUtils.toPrimitive(hmUseResponseMessage.getStrengthNpcIdsList().toArray(new Integer[0])));
                    soundManager.playStrengthAvailableSound();
                    ourPlayer.setStrengthApplied(true);
                    ClientModule.getClientNotificationService().showNotification(localeService.get("strength_ready"));
                    break;
                case WATERFALL:
                    ourPlayer.setWaterfallApplied(true);
                    soundManager.playWaterfallAvailableSound();
                    ClientModule.getClientNotificationService().showNotification(localeService.get("waterfall_ready"));
                    break;
                case ROCK_CLIMB:
                    ourPlayer.setRockClimbApplied(true);
                    soundManager.playRockClimbAvailableSound();
                    ClientModule.getClientNotificationService().showNotification(localeService.get("rock_climb_ready"));
                    break;
            }
        } else {
            ClientModule.getClientNotificationService().showChatNotification(localeService.get("hm_use_failure"));
        }
    }

    /**
     * Clears the interaction flag on the NPC and on its key prompt, if it has one.
     */
    @Override
    public void npcInteractionOver(long npcId) {
        Npc enemyPlayer = npcMap.get(npcId);
        if (enemyPlayer != null) {
            enemyPlayer.npcInteractionOver();
            PressKeyToInteractPopup pressKeyToInteractPopup = interactPopups.get(npcId);
            if (pressKeyToInteractPopup != null) {
                pressKeyToInteractPopup.setInteractionInProcess(false);
            }

        }
    }

    /**
     * Sets the interaction flag on the NPC and on its key prompt, if it has one.
     */
    @Override
    public void npcInteracted(long npcId) {
        Npc enemyPlayer = npcMap.get(npcId);
        if (enemyPlayer != null) {
            enemyPlayer.npcInteracted(this.ourPlayer);
            PressKeyToInteractPopup pressKeyToInteractPopup = interactPopups.get(npcId);
            if (pressKeyToInteractPopup != null) {
                pressKeyToInteractPopup.setInteractionInProcess(true);
            }
        }
    }

    /**
     * Attaches the mount, then turns on its headlight when the environment needs it.
     */
    @Override
    public void attachMountToOurPlayer(NetworkProtocol.NetworkMessage.PlayerMountAssignedMessage playerMountMessage) {
        ourPlayer.attachMount(playerMountMessage.getItemId());
        updateMountLightsIfNeeded();
    }

    @Override
    public void updateMountForOurPlayer(NetworkProtocolV2.NetworkMessageV2.PlayerMountUpdateMessage message) {
        ourPlayer.attachMount(message.getItemId());
        updateMountLightsIfNeeded();
    }

    @Override
    public void updateMountForEnemy(NetworkProtocolV2.NetworkMessageV2.EnemyMountUpdateMessage message) {
        EnemyPlayer enemyPlayer = enemyMap.get(message.getPlayerId());
        if (enemyPlayer != null) {
            attachMount(enemyPlayer, message.getItemId());
        }
    }

    @Override
    public void removeMountFromOurPlayer(NetworkProtocol.NetworkMessage.PlayerMountRemovedMessage playerMountMessage) {
        ourPlayer.removeMount(playerMountMessage.getItemId());
    }


    @Override
    public void handleEnemyMountAttachedMessage(NetworkProtocol.NetworkMessage.EnemyMountAddMessage message) {
        EnemyPlayer enemyPlayer = enemyMap.get(message.getPlayerId());
        if (enemyPlayer != null) {
            attachMount(enemyPlayer, message.getItemId());
        }
    }

    @Override
    public void handleEnemyMountRemovedMessage(NetworkProtocol.NetworkMessage.EnemyMountRemovedMessage message) {
        EnemyPlayer enemyPlayer = enemyMap.get(message.getPlayerId());
        if (enemyPlayer != null) {
            enemyPlayer.removeMount(message.getItemId());
        }
    }

    private void attachMount(EnemyPlayer enemyPlayer, int itemId) {
        enemyPlayer.attachMount(itemId);
        updateMountLightsIfNeeded(enemyPlayer);
    }

    /**
     * Indoors, headlights turn on only in caves without flash or on Halloween maps; outdoors, when
     * the time of day asks for them or on Halloween maps.
     */
    private void updateMountLightsIfNeeded(EnemyPlayer enemyPlayer) {
        if (this.isIndoorMap) {
            if ((isCave(currentMap) && !needsFlashLight) || isHalloweenMap()) {
                enemyPlayer.handleDarkEnvironment(rayHandler, getColorForHeadlight());
            }
        } else {
            if (TimeOfDay.getCurrentTimeOfDay().shouldTurnOnBicycleHeadlights() || isHalloweenMap()) {
                enemyPlayer.handleDarkEnvironment(rayHandler, getColorForHeadlight());
            }
        }
    }

    private boolean isHalloweenMap() {
        return HALLOWEEN_MAPS.contains(mapId);
    }

    private void updateMountLightsIfNeeded() {

        if (this.isIndoorMap) {
            if ((isCave(currentMap) && !needsFlashLight) || isHalloweenMap()) {
                ourPlayer.handleDarkEnvironment(rayHandler, getColorForHeadlight());
            }
        } else {
            if (TimeOfDay.getCurrentTimeOfDay().shouldTurnOnBicycleHeadlights() || isHalloweenMap()) {
                ourPlayer.handleDarkEnvironment(rayHandler, getColorForHeadlight());
            }
        }
    }

    /**
     * Red on Halloween maps, white elsewhere.
     */
    private Color getColorForHeadlight() {
        return isHalloweenMap() ? Color.RED : Color.WHITE;
    }


    /**
     * Looks up each layer by exact name; a missing layer gives null.
     */
    private void loadAllLayers() {
        collisionLayer = (TiledMapTileLayer) currentMap.getLayers().get(COLLISION_LAYER);
        grassLayer = (TiledMapTileLayer) currentMap.getLayers().get(GRASS_LAYER);
        surfLayer = (TiledMapTileLayer) currentMap.getLayers().get(SURF_LAYER);
        bridgeEntryLayer = (TiledMapTileLayer) currentMap.getLayers().get(BRIDGE_ENTRY_EXIT_LAYER);
        bridgeExitLayer = (TiledMapTileLayer) currentMap.getLayers().get(BRIDGE_EXIT_EXIT_LAYER);
        bridgeOverCollisionLayer = (TiledMapTileLayer) currentMap.getLayers().get(BRIDGE_OVER_COLLISION_LAYER);
        bridgeUnderCollisionLayer = (TiledMapTileLayer) currentMap.getLayers().get(BRIDGE_UNDER_COLLISION_LAYER);
        ledgesLeft = (TiledMapTileLayer) currentMap.getLayers().get(LEDGE_LEFT);
        ledgesRight = (TiledMapTileLayer) currentMap.getLayers().get(LEDGE_RIGHT);
        ledgesUp = (TiledMapTileLayer) currentMap.getLayers().get(LEDGE_UP);
        ledgesDown = (TiledMapTileLayer) currentMap.getLayers().get(LEDGE_DOWN);
        bikeLedge = (TiledMapTileLayer) currentMap.getLayers().get(BIKE_LEDGE);
        rockClimbLayer = (TiledMapTileLayer) currentMap.getLayers().get(ROCK_CLIMB_LAYER);
        waterfallLayer = (TiledMapTileLayer) currentMap.getLayers().get(WATERFALL_LAYER);
        fishUp = (TiledMapTileLayer) currentMap.getLayers().get(FISH_UP);
        fishDown = (TiledMapTileLayer) currentMap.getLayers().get(FISH_DOWN);
        fishLeft = (TiledMapTileLayer) currentMap.getLayers().get(FISH_LEFT);
        fishRight = (TiledMapTileLayer) currentMap.getLayers().get(FISH_RIGHT);
    }


    /**
     * Shows or hides the name labels of every NPC.
     */
    @Override
    public void changed(boolean isVisible) {
        for (Npc player: npcMap.values()) {
            player.updateDrawName(isVisible);
        }
    }

    @Override
    public void toggleEnemyNameHUD(boolean isVisible) {
        for (EnemyPlayer enemy: enemyMap.values()) {
            enemy.updateDrawName(isVisible);
        }
    }

    @Override
    public void toggleOutNameHUD(boolean isVisible) {
        ourPlayer.updateDrawName(isVisible);
    }

    /**
     * Passes the new zoom to every NPC, opponent and our player, so their HUD widgets can adapt.
     */
    @Override
    public void zoomChanged(OrthographicCamera gameCamera) {
        for (Npc player: npcMap.values()) {
            player.zoomChanged(gameCamera);
        }
        for (EnemyPlayer enemy: enemyMap.values()) {
            enemy.zoomChanged(gameCamera);
        }
        ourPlayer.zoomChanged(gameCamera);
    }

    /**
     * beginRender and endRender here do not begin or end the batch, so renderPlayersAndUI can draw
     * every layer and sprite in one batch session. render draws the given layers in order and,
     * during the back-layer pass only, the map animations on top of them.
     */
    private OrthogonalTiledMapRenderer createCustomRenderer() {
        return new OrthogonalTiledMapRenderer(currentMap, batch) {

            @Override
            protected void beginRender() {
                AnimatedTiledMapTile.updateAnimationBaseTime();
            }

            @Override
            protected void endRender() {
                // nothing to do here
            }

            @Override
            public void render(int[] layers) {
                beginRender();
                for (int layerIdx: layers) {
                    MapLayer layer = map.getLayers().get(layerIdx);
                    renderMapLayer(layer);
                }
                if (isDrawingBackLayer) {
                    for (MapAnimation mapAnim: animationsOnMap) {
                        mapAnim.draw(renderer.getBatch());
                    }
                }
                endRender();
            }
        };
    }

    /**
     * Replaces any running pickaxe of that opponent. The completion callback disposes the pickaxe
     * and removes it again.
     */
    @Override
    public void addOtherPlayerPickaxe(int pickaxeItemId, int pickaxeSkinId, long databaseId, Stage secondaryStage, OrthographicCamera camera) {
        PickaxeType type = PickaxeType.Companion.getPickaxeTypeByPickaxeItemId(pickaxeItemId);

        EnemyPlayer enemyPlayer = enemyMap.get(databaseId);
        if (enemyPlayer != null) {
            if (pickaxeAnimations.containsKey(enemyPlayer.getDatabaseId())) {
                pickaxeAnimations.get(enemyPlayer.getDatabaseId()).dispose();
                pickaxeAnimations.remove(enemyPlayer.getDatabaseId());
            }
            enemyPlayer.usePickaxe(type);

            pickaxeAnimations.put(enemyPlayer.getDatabaseId(), NetworkNpcPlayerKt.createPickaxe(pickaxeItemId, pickaxeSkinId, enemyPlayer, secondaryStage, camera, new Function1<PickaxeNpc, Unit>() {
                @Override
                public Unit invoke(PickaxeNpc pickaxeNpc) {
                    pickaxeNpc.dispose();
                    pickaxeAnimations.remove(enemyPlayer.getDatabaseId());
                    return null;
                }
            }));
        }
    }

    /**
     * Like addOtherPlayerPickaxe, but our player stays locked until the animation's callback runs.
     */
    @Override
    public void addAndDrawOurPickaxe(int pickaxeItemId, int pickaxeSkinId, Stage secondaryStage, OrthographicCamera camera) {
        PickaxeType type = PickaxeType.Companion.getPickaxeTypeByPickaxeItemId(pickaxeItemId);
        if (pickaxeAnimations.containsKey(ourPlayer.getDatabaseId())) {
            pickaxeAnimations.get(ourPlayer.getDatabaseId()).dispose();
            pickaxeAnimations.remove(ourPlayer.getDatabaseId());
        }
        ourPlayer.usePickaxe(type);
        ourPlayer.canProceed(false);
        pickaxeAnimations.put(ourPlayer.getDatabaseId(), NetworkNpcPlayerKt.createPickaxe(pickaxeItemId, pickaxeSkinId, ourPlayer, secondaryStage, camera, new Function1<PickaxeNpc, Unit>() {
            @Override
            public Unit invoke(PickaxeNpc pickaxeNpc) {
                pickaxeNpc.dispose();
                pickaxeAnimations.remove(ourPlayer.getDatabaseId());
                ourPlayer.canProceed(true);
                return null;
            }
        }));
    }

    /**
     * Switches to the surf track where surf music applies, unless it is already playing.
     */
    @Override
    public void playSurfMusic() {
        if (needsToPlaySurfMusicHere() && !SURF_MUSIC.equalsIgnoreCase(soundManager.getBackgroundSoundName())) {
            soundManager.stopBackgroundMusic();
            soundManager.clearMapMusicAndCryCache();
            soundManager.playBackgroundMusic(SURF_MUSIC);
        }
    }

    /**
     * Applies only in PBORegion.HOENN, outside dive maps, on maps whose name contains "Abandoned
     * Ship".
     */
    private boolean needsToPlaySurfMusicHere() {
        return getRegion() == PBORegion.HOENN && !isDiveMap && mapName.contains("Abandoned Ship");
    }

    @Override
    public void stopSurfMusic() {
        stopCurrentMusicAndPlayBackgroundMusic();
    }

    /**
     * Without a facing in the message, the NPC turns toward our player. Queuing a direction only
     * when it differs from the current facing avoids a step.
     */
    @Override
    public void changeNPCFacingMessage(NetworkProtocol.NetworkMessage.ChangeFacingMessage changeFacingMessage) {

        Npc npc = this.npcMap.get(changeFacingMessage.getNpcId());
        if (npc != null) {
            if (changeFacingMessage.hasFacing()) {
                if (npc.getFacing() != changeFacingMessage.getFacing()) {
                    npc.queueServerMovement(changeFacingMessage.getFacing());
                }
            } else {
                NetworkProtocol.NetworkMessage.Direction facingBasedOnPosition = InteractableKt.getFacingBasedOnPosition(npc, ourPlayer);
                if (npc.getFacing() != facingBasedOnPosition) {
                    npc.queueServerMovement(facingBasedOnPosition);
                }
            }

        }
    }

    @Override
    public void setHudManager(HUDManager hudManager) {
        this.hudManager = hudManager;
    }

    /**
     * Only followers that are DefaultPartyLeaderPokemon can enter rage mode; other followers are
     * left unchanged.
     */
    @Override
    public void handleAlphaRageActivation(NetworkProtocolV2.NetworkMessageV2.AlphaRageActivationMessage alphaRageActivationMessage) {
        long playerDatabaseId = alphaRageActivationMessage.getPlayerDatabaseId();
        getEnemyPlayer(playerDatabaseId).ifPresent(new Consumer<EnemyPlayer>() {
            @Override
            public void accept(EnemyPlayer enemyPlayer) {
                if (enemyPlayer.getPartyLeaderPokemon() instanceof DefaultPartyLeaderPokemon) {
                    DefaultPartyLeaderPokemon partyLeader = (DefaultPartyLeaderPokemon) enemyPlayer.getPartyLeaderPokemon();
                    partyLeader.activateRageMode();
                }
            }
        });
    }

    /**
     * Marker type for the parsed light shapes that initialiseLights turns into ray lights.
     */
    private interface MapLight {

    }

    /**
     * A point lamp at the centre of its rectangle, with a hex colour and a base distance scaled by
     * the time-of-day factor.
     */
    private static class LampLight implements MapLight {

        float posX;
        float posY;
        public float distance;
        String hex;
    }

    /**
     * A chain light along polyline or polygon vertices. blink makes renderLights toggle it.
     */
    private static class BoundaryLight implements MapLight {

        float[] vertices;
        String hex;
        boolean blink;
        public float distance;
    }


    /**
     * A pixel position, one tile beside an NPC, where standing lets our player open that NPC's
     * speech.
     */
    public static class NpcTriggerLocation {

        public int positionX;
        public int positionY;
        public final NetworkProtocol.NetworkMessage.Direction triggerDirection;


        NpcTriggerLocation(int positionX, int positionY, NetworkProtocol.NetworkMessage.Direction triggerDirection) {
            this.positionX = positionX;
            this.positionY = positionY;
            this.triggerDirection = triggerDirection;
        }

        @Override
        public String toString() {
            return "NpcTriggerLocation{" + "positionX=" + positionX + ", positionY=" + positionY + ", triggerDirection=" + triggerDirection + '}';
        }
    }

    /**
     * Per-NPC data for tryTriggerNpc. drawMugshot defaults to true and is turned off for "pokemon"
     * moving NPCs.
     */
    private static class NPCInfo {

        long id;
        Speech speech;
        public int sprite;
        public boolean drawMugshot = true;
        Array<NpcTriggerLocation> triggers;
        public final String npcName;

        private NPCInfo(String npcName) {
            this.npcName = npcName;
        }
    }

    /**
     * An axis-aligned rectangle in map pixels with inclusive edges. It defaults to "machine.wav"
     * at intensity "0.3F", which Float.parseFloat reads as 0.3.
     */
    private static class SoundBox {

        private final float x1;
        private final float x2;
        private final float y1;
        private final float y2;
        private final String fileName;
        private final float intensity;

        private SoundBox(RectangleMapObject underlying) {
            x1 = underlying.getRectangle().x;
            x2 = x1 + underlying.getRectangle().width;
            y1 = underlying.getRectangle().y;
            y2 = y1 + underlying.getRectangle().height;
            fileName = underlying.getProperties().get("name", "machine.wav", String.class);
            intensity = Float.parseFloat(underlying.getProperties().get("intensity", "0.3F", String.class));
        }

        public boolean isInside(int posX, int posY) {
            return posX >= x1 && posX <= x2 && posY >= y1 && posY <= y2;
        }

        @Override
        public String toString() {
            return "SoundBox{" + "fileName='" + fileName + '\'' + ", intensity=" + intensity + '}';
        }
    }

    /**
     * A ChainLight that records whether renderLights should blink it.
     */
    private static class BlinkableChainLight extends ChainLight {

        private final boolean shouldBlink;

        public BlinkableChainLight(RayHandler rayHandler, int rays, Color color, float distance, int directionSign, float[] chain, boolean shouldBlink) {
            super(rayHandler, rays, color, distance, directionSign, chain);
            this.shouldBlink = shouldBlink;
        }
    }

    /**
     * Test-client warp target: a pixel position on the target map, already flipped with that map's
     * height, plus the target map id.
     */
    private static class ToolWarp {

        private final int newMapX;
        private final int newMapY;
        private final int mapId;

        private ToolWarp(int newMapX, int newMapY, int mapId) {
            this.newMapX = newMapX;
            this.newMapY = newMapY;
            this.mapId = mapId;
        }
    }

    /**
     * Built by createFrustumConeLight. The field named coneDegree receives the direction angle,
     * distance receives the computed reach, and coneWidth receives half of calculateConeWidth's
     * result.
     */
    private static class MiningLight implements MapLight {

        private final Vector2 center;
        final float coneDegree;
        private final float distance;
        private final float coneWidth;

        private MiningLight(Vector2 center, float coneDegree, float distance, float coneWidth) {
            this.center = center;
            this.coneDegree = coneDegree;
            this.distance = distance;
            this.coneWidth = coneWidth;
        }
    }
}
