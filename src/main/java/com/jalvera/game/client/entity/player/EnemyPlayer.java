/*
 * Represents another player on the client. Directions from the server wait in
 * serverDirectionBuffer and are only taken up when the inherited directionQueue is empty; move()
 * then consumes one queued step per call and keeps the following party leader moving. Mount and
 * surf changes go through the MountUpdateHandler, and each is followed by updateAnimations so the
 * sprite and follower match the new state. Positioning, moods, crew logo and name visibility are
 * handed to the EnemyHUD, which dispose() releases after the superclass.
 */
package com.jalvera.game.client.entity.player;

import box2dLight.RayHandler;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Queue;
import com.jalvera.common.achievements.Title;
import com.jalvera.common.mining.PickaxeType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.game.client.entity.Emotional;
import com.jalvera.game.client.entity.MoodRequest;
import com.jalvera.game.client.entity.MountUpdateHandler;
import com.jalvera.game.client.entity.player.animation.Animation;
import com.jalvera.game.client.entity.player.animation.MountablePlayerAnimation;
import com.jalvera.game.client.entity.player.manager.AdminLevel;
import com.jalvera.game.client.ui.widget.hud.EnemyHUD;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EnemyPlayer extends Player implements Emotional {

    private final MountablePlayerAnimation animation;
    /**
     * Directions received from the server but not yet started; move() pulls one only once
     * directionQueue is empty, so server steps play one after another rather than mixing into a
     * step in progress.
     */
    protected final Queue<Direction> serverDirectionBuffer = new Queue<>();
    private final MountUpdateHandler mountUpdateHandler;
    private final EnemyHUD playerHud;

    public EnemyPlayer(String userName, Title title, long id, Vector2 position, Direction facing,
                       Queue<Direction> directionQueue, AdminLevel adminLevel, MountUpdateHandler mountUpdateHandler,
                       MountablePlayerAnimation animation, boolean isOverBridge, EnemyHUD playerHud, boolean showFollowPokemon) {
        super(userName, title, id, position, facing.getNumber(), directionQueue, adminLevel, isOverBridge, showFollowPokemon);
        this.mountUpdateHandler = mountUpdateHandler;
        this.animation = animation;
        this.playerHud = playerHud;
    }

    @Override
    public Animation getAnimation() {
        return animation;
    }

    @Override
    public boolean isNotOnFoot() {
       return mountUpdateHandler.isNotOnFoot();
    }

    @Override
    public void move() {
        // Each call consumes exactly one queued step: the position advances, the animation is told
        // how many steps remain, and facing becomes the step's direction.
        if (directionQueue.size > 0) {
            setMoving(true);
            Direction nextDir = directionQueue.removeFirst();
            incrementPositions(nextDir);
            getAnimation().update(nextDir, directionQueue.size);
            facing = nextDir;
        } else {
            setMoving(false);
            if (serverDirectionBuffer.size > 0) { //The animation queue is empty, can't predict the future
                // No position change happens on this call; the popped direction is only passed to
                // the follower and to queueMovement.
                Direction dir = serverDirectionBuffer.removeFirst();
                // The follower gets this player's current animation speed before the direction so
                // both move at the same pace.
                if (partyLeaderPokemon != null) {
                    partyLeaderPokemon.setSpeed(animation.getSpeed());
                    partyLeaderPokemon.queueMovement(dir);
                }
                queueMovement(dir);
            } else {
                // Idle frames count down: at 0 the counter restarts at 12 and is decremented
                // before use, so the animation receives 11, 10, and so on down to 0, then 11
                // again, a cycle of 12 calls.
                if (staticAnimationSize == 0) {
                    staticAnimationSize = 12;
                }
                getAnimation().animateOnStatic(facing, --staticAnimationSize);
            }
        }
        // The follower moves on every call, whether this player stepped, took a server direction
        // or stood idle.
        if (partyLeaderPokemon != null) {
            partyLeaderPokemon.move();
        }
    }

    @Override
    public void render(@Nonnull Batch spriteBatch) {
        // The follower is drawn only when shown and not surfing; the SpriteBatch cast means any
        // other Batch type throws ClassCastException.
        if (isShowFollowPokemon() && !mountUpdateHandler.getSurfing()) {
            // Draw order sets overlap: facing up, the follower is drawn after the player and
            // appears on top; in every other direction it is drawn first and appears underneath.
            if (facing == Direction.UP) {
                super.render(spriteBatch);
                if (partyLeaderPokemon != null) {
                    partyLeaderPokemon.render((SpriteBatch)spriteBatch);
                }
            } else {
                if (partyLeaderPokemon != null) {
                    partyLeaderPokemon.render((SpriteBatch)spriteBatch);
                }
                super.render(spriteBatch);
            }
        } else {
            super.render(spriteBatch);
        }
    }

    @Override
    public void positionHUDElements(@Nonnull OrthographicCamera gameCamera) {
        playerHud.position(gameCamera, position, animation);
    }

    @Override
    public void zoomChanged(OrthographicCamera camera) {
        playerHud.zoomChanged(camera);
    }

    /**
     * Only appends; nothing moves until move() finds directionQueue empty.
     */
    public void queueServerMovement(Direction direction) {
        serverDirectionBuffer.addLast(direction);
    }

    public void addPaperDoll(int paperDollId) {
        animation.addPaperDoll(paperDollId);
    }

    public void removePaperDoll(int paperDollId) {
        animation.removePaperDoll(paperDollId);
    }

    @Override
    public void attachMount(int mountId) {
        mountUpdateHandler.attachMount(mountId);
        updateAnimations();
    }

    @Override
    public void removeMount(int itemId) {
        mountUpdateHandler.removeMount(itemId);
        updateAnimations();
    }

    @Override
    public void setSurfing() {
        mountUpdateHandler.setSurfing();
        updateAnimations();
    }

    @Override
    public void removeSurfing() {
        mountUpdateHandler.removeSurfing();
        updateAnimations();
    }

    /**
     * Maps the server's surf flag to setSurfing or removeSurfing, so updateAnimations runs in both
     * cases.
     */
    public void updateSurfing(NetworkMessage.SurfDetailsMessage message) {
        if (message.getIsSurfing()) {
            setSurfing();
        } else {
            removeSurfing();
        }
    }

    @Override
    public void updateAnimations() {
        // The mount state is applied to the animation first; then the follower learns whether the
        // player is off foot and is repositioned.
        mountUpdateHandler.updateAnimation(animation);
        if (partyLeaderPokemon != null) {
            partyLeaderPokemon.setOnMount(mountUpdateHandler.isNotOnFoot());
            updatePartyLeaderPosition();
        }
    }

    public void handleDarkEnvironment(RayHandler rayHandler, Color color) {
        animation.turnOnLights(rayHandler, position, color);
    }

    public void handleDayEnvironment() {
        animation.turnOffLights();
    }

    @Override
    public boolean getMounted() {
        return mountUpdateHandler.isMounted();
    }

    @Override
    public void dispose() {
        // Superclass resources are released before the HUD that was passed into the constructor.
        super.dispose();
        playerHud.dispose();
    }

    public void updateCrewLogoOnHUD(@Nullable Integer crewLogoId) {
        playerHud.updateCrewLogoId(crewLogoId);
    }

    @Override
    public void showMood(MoodRequest moodRequest) {
        playerHud.showMood(moodRequest);
    }

    @Override
    public void clearMood() {
        playerHud.clearMood();
    }

    @Override
    public void usePickaxe(PickaxeType type) {
        animation.usePickaxe(type);
    }

    @Override
    public void updateDrawName(boolean enabled) {
        playerHud.toggleHide(enabled);
    }
}
