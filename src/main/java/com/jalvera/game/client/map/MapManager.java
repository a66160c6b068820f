/*
 * Defines the client-side map controller used by the game screen. It takes protocol messages
 * (NetworkProtocol and NetworkProtocolV2) about players, NPCs, mounts, emotes, weather and
 * triggers. It renders players, particles and lights against an OrthographicCamera and libGDX
 * stages. It also keeps screen-wide flags, such as whether a dialog is shown, whether the map is
 * loading and whether the keyboard is locked. A map is set up either from a login success message
 * or from a switch-map message.
 */
package com.jalvera.game.client.map;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.network.message.NetworkProtocolV2;
import com.jalvera.common.region.PBORegion;
import com.jalvera.game.client.entity.player.EnemyPlayer;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.Player;
import com.jalvera.game.client.entity.player.npc.NetworkNpcPlayer;
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog;
import com.jalvera.game.client.ui.hud.HUDManager;
import com.jalvera.game.client.ui.screens.ShaderBatch;
import com.jalvera.game.client.util.Optional;

import java.util.List;

import org.joda.time.Instant;

public interface MapManager {
    boolean hasNpcOnTiles(int tileX, int tileY);

    PBORegion getRegion();

    /**
     * Registers two callbacks, one for a click and one for completion; initFishingButton takes
     * only the click callback.
     */
    void registerFishingTileActions(Runnable onClickAction, Runnable onDoneAction);

    boolean isFacingFishingTile();

    void initFishingButton(Runnable onClickAction);

    /**
     * Pairs with showFishingButtonIfWasShown, which restores the button only if it was visible
     * before it was hidden.
     */
    void hideFishingButtonIfShown();

    void showFishingButtonIfWasShown();

    int getBattleBackgroundId();

    ShaderBatch getBatch();

    /**
     * The only render method that takes a frame delta; the others take just a camera or nothing.
     */
    void renderParticles(float delta, OrthographicCamera camera);

    void removeMountFromOurPlayer(NetworkProtocol.NetworkMessage.PlayerMountRemovedMessage removedMessage);

    void attachMountToOurPlayer(NetworkProtocol.NetworkMessage.PlayerMountAssignedMessage mountAssignedMessage);

    void renderPlayersAndUI(OrthographicCamera camera);

    void renderTopOfNpcPlayers();

    /**
     * Speech-dialog closing time is read and set freely as a Joda Instant, while the UI window
     * closing time below can only be set to the current moment.
     */
    Instant getSpeechDialogClosingInstant();

    void setSpeechDialogClosingInstant(Instant instant);

    Instant getUIWindowClosingTime();

    void setUIWindowClosingTimeToNow();

    void updateFollowingPokemon(NetworkProtocol.NetworkMessage.FollowingPokeChangeMessage followingPokeChangeMessage);

    void handleUpdateSurfOnOpponentMessage(NetworkProtocol.NetworkMessage.UpdateSurfingOnOpponentMessage updateSurfingOnOpponentMessage);

    void stopSurfMusic();

    void playSurfMusic();

    void renderLights(OrthographicCamera camera);

    void updateHeadLightsForPlayer();

    void attachLightToPlayer();

    /**
     * Starts an interaction with the NPC keyed by the long; npcInteractionOver ends it with the
     * same key.
     */
    void npcInteracted(long l);

    void npcInteractionOver(long l);

    void positionSecondaryStageUI(OrthographicCamera camera);

    void middleClickCheckNPC(int tileX, int tileY, Stage backgroundStage,Stage uiBackgroundStage, OrthographicCamera camera);

    /**
     * Temporary trigger marks added here are cleared together by removeTemporaryTriggers.
     */
    void addTemporaryTriggerMark(int triggerId, int mapId, OrthographicCamera camera, Stage uiBackgroundStage, Stage uiForegroundStage);

    /**
     * One of four time-of-day switches, alongside showDay, showDusk and showNight.
     */
    void showDawn();

    void showDay();

    void showDusk();

    void showNight();

    void handleEnemyMountAttachedMessage(NetworkProtocol.NetworkMessage.EnemyMountAddMessage mountAddMessage);

    void handleEnemyMountRemovedMessage(NetworkProtocol.NetworkMessage.EnemyMountRemovedMessage mountRemovedMessage);

    void changeNPCFacingMessage(NetworkProtocol.NetworkMessage.ChangeFacingMessage changeFacingMessage);

    /**
     * Turns tile indexes into a Vector2 position.
     */
    Vector2 getNonInvertedTiledCoordinates(int xIndex, int yIndex);

    /**
     * This overload has no tile arguments; the overload further down takes explicit x and y.
     */
    boolean tryTriggerNpc(Stage backgroundStage, OrthographicCamera camera);

    void syncFishing();

    /**
     * Takes movement speeds rather than tile indexes and returns whether the check succeeded.
     */
    boolean checkForEnemyAndSendBattleRequest(float xSpeed, float ySpeed);

    void updateGraphicsSettings(boolean enableLightEngine, boolean enableMapParticles);

    void setHudManager(HUDManager hudManager);

    void updateMountForEnemy(NetworkProtocolV2.NetworkMessageV2.EnemyMountUpdateMessage enemyMountUpdateMessage);

    void updateMountForOurPlayer(NetworkProtocolV2.NetworkMessageV2.PlayerMountUpdateMessage mountUpdateMessage);

    /**
     * The login variant also receives our player and both UI stages; setupNewMap takes a
     * SwitchMapMessage instead.
     */
    void setupLoginMap(NetworkProtocol.NetworkMessage.LoginSuccessMessage switchMapMessage, OurPlayer ourPlayer, Stage uiBackgroundStage, OrthographicCamera camera,
                       Stage uiForegroundStage);

    void handleAlphaRageActivation(NetworkProtocolV2.NetworkMessageV2.AlphaRageActivationMessage alphaRageActivationMessage);

    void handlePaperDollActionMessageOpp(NetworkProtocol.NetworkMessage.OpponentPaperDollActionMessage paperDollActionMessage);

    /**
     * Overload of the single-action variant that handles a bulk update message.
     */
    void handlePaperDollActionMessageOpp(NetworkProtocol.NetworkMessage.BulkPaperDollUpdateMessageOpp paperDollActionMessage);

    void setupNewMap(NetworkProtocol.NetworkMessage.SwitchMapMessage switchMapMessage, Stage uiStage, Stage backgroundStage, OrthographicCamera camera);

    boolean isDialogShown();

    /**
     * Sets the flag read by isDialogShown; the two methods that follow queue tasks for when a
     * dialog is shown and when it is removed.
     */
    void dialogShown(boolean dialogCurrentlyShown);

    int getMapId();

    void addTaskToRunOnDialogShown(Runnable runnable);

    void addTaskToRunOnDialogRemoved(Runnable runnable);

    void handleWildEncounterEmoteMessage(NetworkProtocolV2.NetworkMessageV2.WildEncounterEmoteMessage wildEncounterEmoteMessage);

    void removeTemporaryTriggers();

    void showDisasterLights(Runnable onShownAction);

    String getMapName();

    boolean isMapLoading();

    void setMapLoading(boolean mapLoading);

    /**
     * Returns the project's own Optional type, not java.util.Optional.
     */
    Optional<? extends Player> getPlayerByName(String playerName);

    void updateCrewLogo(NetworkProtocol.NetworkMessage.CrewLogoUpdateForOtherPlayersMessage message);

    void addOtherPlayerPickaxe(int xIndex, int yIndex, long playerId, Stage uiForegroundStage, OrthographicCamera camera);

    void addAndDrawOurPickaxe(int xIndex, int yIndex, Stage uiForegroundStage, OrthographicCamera camera);

    void handleDynamaxHpUpdateMessage(NetworkProtocol.NetworkMessage.DynamaxAttackNpcHUDHpUpdateMessage updateMessage);

    void addDynamaxPokemonAndLightTheEnvironment(NetworkProtocol.NetworkMessage.DynamaxAttackNpcInitMessage initMessage, Stage backgroundStage, OrthographicCamera camera);

    void endDynamaxInvasion(NetworkProtocol.NetworkMessage.DynamaxInvasionOverMessage dynamaxInvasionOverMessage);

    void addEnemyPlayer(OrthographicCamera camera, NetworkProtocol.NetworkMessage.EnemyInitMessage enemyInitMessage, Stage uiBackStage);

    /**
     * The list overload takes the camera last, while the single-message overload takes it first,
     * so check argument order when calling.
     */
    void addEnemyPlayer(List<NetworkProtocol.NetworkMessage.EnemyInitMessage> enemyInitMessage, Stage uiBackStage, OrthographicCamera camera);

    void removeEnemyPlayer(NetworkProtocol.NetworkMessage.EnemyRemoveMessage enemyRemoveMessage);

    /**
     * Queues a move for a given player; queuePlayerMovementForced takes no player and is named as
     * the forced variant.
     */
    void tryQueueMovementForOurPlayer(OurPlayer ourPlayer, NetworkProtocol.NetworkMessage.Direction direction, Stage background, Stage foreground, OrthographicCamera camera);

    boolean tryTriggerNpc(int x, int y, Stage background, OrthographicCamera camera);

    void queuePlayerMovementForced(NetworkProtocol.NetworkMessage.Direction direction, Stage background, Stage foreground, OrthographicCamera camera);

    void handleRemoveBattleEmoteMessage(NetworkProtocolV2.NetworkMessageV2.RemoveBattleEmoteMessage removeBattleEmoteMessage);

    void addTriggerOnNpc(NetworkProtocol.NetworkMessage.NpcMovementTriggerMessage triggerMessage, Stage background);

    Optional<NetworkNpcPlayer> getNpcPlayer(long id);

    void removeNpc(long id);

    void queueMovement(NetworkProtocol.NetworkMessage.OpponentMovementMessage movementMessage);

    Optional<EnemyPlayer> getEnemyPlayer(long id);

    void handleHmUseMessage(NetworkProtocol.NetworkMessage.HMUseResponseMessage hmUseResponseMessage);

    /**
     * The bridge setters come as a pair keyed by opponent id, for placing the opponent under or
     * over a bridge.
     */
    void setOpponentUnderBridge(long opponentIIDENNUm);

    void setOpponentOverBridge(long opponentIIDENNUm);

    void handleAddEmoteOverPlayerMessage(NetworkProtocol.NetworkMessage.AddEmoteOverPlayerMessage emoteMessage);

    void changeWeather(NetworkProtocol.NetworkMessage.MapWeatherChangeMessage mapWeatherChangeMessage);

    void handleRequest(NetworkProtocol.NetworkMessage.RequestMessage requestMessage, ChatDialog chatDialog);

    /**
     * Returns a boolean as well as setting the lock; isKeyboardUnlocked reads the state back.
     */
    boolean setKeyboardLock(boolean isLocked);

    boolean isKeyboardUnlocked();

    /**
     * Self-click checks take integer tile indexes and two stages, while enemy-click checks take
     * float coordinates and a single stage.
     */
    boolean hasClickedOnSelf(int xIndex, int yIndex, Stage mapStage, Stage uiStage, OrthographicCamera camera);

    boolean hasClickedOnEnemyPlayer(float x, float y, Stage mapStage, OrthographicCamera camera);

    void dispose();

    /**
     * Counterpart of getMapName that returns the localized name.
     */
    String getTranslatedMapName();
}
