/*
 * Holds the client-side state of a player character (name, position, facing, map, admin level,
 * title, bridge layer, follow-Pokémon flag) and turns queued directions into pixel moves and
 * animation frames. queueMovement fills directionQueue with either one turn entry or one tile's
 * worth of steps. Each move call pops one entry, shifts the shared position Vector2 in place, and
 * passes the remaining queue size to the Animation that the subclass supplies. When the queue is
 * empty, move drives an idle countdown instead. A follow Pokémon, when set, is kept one 32-pixel
 * tile behind the player and is disposed along with it.
 */
package com.jalvera.game.client.entity.player;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Queue;
import com.jalvera.common.achievements.Title;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.game.client.entity.Mountable;
import com.jalvera.game.client.entity.NetworkPlayer;
import com.jalvera.game.client.entity.player.animation.Animation;
import com.jalvera.game.client.entity.player.manager.AdminLevel;
import com.jalvera.game.client.entity.player.manager.DefaultPartyLeaderPokemon;
import com.jalvera.game.client.entity.player.manager.PartyLeaderPokemon;

import javax.annotation.Nonnull;

public abstract class Player implements NetworkPlayer, Mountable {

    private static final int ZERO = 0;
    /**
     * Pending steps. An entry that matches the current facing moves the player getSpeed() pixels;
     * an entry that differs from it only turns the player. The caller supplies this queue through
     * the constructor.
     */
    final Queue<Direction> directionQueue;
    protected final long databaseId;
    /**
     * The constructor keeps the same instance it is given. incrementPositions mutates it in place,
     * and getPosition returns it as-is, so every holder of this Vector2 sees each step.
     */
    protected final Vector2 position;
    private final String userName;
    /**
     * Idle countdown for move. Idle calls pass 11 down to 0 and then restart. Any step sets it to
     * 0, so the next idle call starts again at 11.
     */
    protected int staticAnimationSize = 12;
    protected Stage secondaryStage;
    protected PartyLeaderPokemon partyLeaderPokemon;
    protected Direction facing;
    private Title title;
    private boolean moving;
    private int mapId;
    private AdminLevel adminLevel;
    private Gender gender;
    private boolean isOverBridge;
    private boolean showFollowPokemon;

    Player(
            final String userName,
            final Title title,
            final long databaseId,
            final Vector2 position,
            final int facing,
            final Queue<Direction> directionQueue,
            final AdminLevel adminLevel,
            final boolean isOverBridge,
            final boolean showFollowPokemon
    ) {
        this.title = title;
        this.userName = userName;
        this.databaseId = databaseId;
        this.position = position;
        this.directionQueue = directionQueue;
        // Converts the numeric facing that arrives with the player into a Direction.
        this.facing = Direction.valueOf(facing);
        this.moving = false;
        this.adminLevel = adminLevel;
        this.isOverBridge = isOverBridge;
        this.showFollowPokemon = showFollowPokemon;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getUserName() {
        return userName;
    }

    @Override
    public long getDatabaseId() {
        return databaseId;
    }

    @Override
    @Nonnull
    public Direction getFacing() {
        return facing;
    }

    @Override
    public void setFacing(@Nonnull final Direction facing) {
        this.facing = facing;
    }

    /**
     * {@inheritDoc}.
     *
     * @param direction The direction to move.
     */
    @Override
    public void queueMovement(@Nonnull final Direction direction) {
        // A direction other than the current facing queues a single entry, which move uses only to
        // turn. The same direction queues one tile: for example, speed 2 gives 32 / 2 = 16 entries
        // of 2 pixels each.
        if (facing != direction) {
            directionQueue.addLast(direction);
        } else {
            for (int i = 0; i < 32 / getAnimation().getSpeed(); i++) {
                directionQueue.addLast(direction);
            }
        }
    }

    /**
     * Will this direction change the player's facing direction.
     *
     * @param direction The direction.
     * @return Is there a direction change?
     */
    @Override
    public boolean isDirectionChange(final Direction direction) {
        return facing != direction;
    }

    /**
     * Moves our player.
     */
    @Override
    public void move() {
        if (directionQueue.size > 0) {
            setMoving(true);
            final Direction nextDir = directionQueue.removeFirst();
            // This must run before facing is updated, because incrementPositions compares against
            // the old facing. A turn entry therefore leaves the position unchanged, and only the
            // entries after it move the player.
            incrementPositions(nextDir);
            // The animation receives the queue size after removal, so the last step of a tile
            // reports 0.
            getAnimation().update(nextDir, directionQueue.size);
            facing = nextDir;
            staticAnimationSize = 0;
        } else {
            setMoving(false);
            // Wraps the countdown: calls pass 11, 10, down to 0, and the call after 0 starts at 11
            // again.
            if (staticAnimationSize == ZERO) {
                staticAnimationSize = 12;
            }
            getAnimation().animateOnStatic(facing, --staticAnimationSize);
        }
    }

    /**
     * Shifts position by the animation speed along the direction, with y growing upward (UP adds,
     * DOWN subtracts). It does nothing when the direction differs from the current facing.
     */
    void incrementPositions(final Direction nextDir) {
        switch (nextDir) {
            case DOWN:
                if (facing == nextDir) {
                    getPosition().add(0, -getAnimation().getSpeed());
                }
                break;
            case LEFT:
                if (facing == nextDir) {
                    getPosition().add(-getAnimation().getSpeed(), 0);
                }
                break;
            case RIGHT:
                if (facing == nextDir) {
                    getPosition().add(getAnimation().getSpeed(), 0);
                }
                break;
            case UP:
                if (facing == nextDir) {
                    getPosition().add(0, getAnimation().getSpeed());
                }
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}.
     *
     * @param batch The current batch.
     */
    @Override
    public void render(@Nonnull Batch batch) {
        getAnimation().render(batch, getAdjustedPositionX(), position.y);
    }

    /**
     * The render x sits 16 pixels left of position.x; render uses y unchanged.
     */
    protected float getAdjustedPositionX() {
        return position.x - 16;
    }

    @Override
    public boolean isMoving() {
        return moving;
    }

    @Override
    public void setMoving(final boolean moving) {
        this.moving = moving;
    }

    @Override
    public Vector2 getPosition() {
        return position;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void clearMovementQueue() {
        directionQueue.clear();
    }

    @Override
    public int getMapId() {
        return mapId;
    }

    @Override
    public void setMapId(int mapId) {
        this.mapId = mapId;
    }

    /**
     * Gets the admin level of a player.
     *
     * @return The level of admin.
     */
    @Override
    public AdminLevel getAdminLevel() {
        return adminLevel;
    }

    /**
     * Sets the admin level of a player.
     *
     * @param adminLevel The level of admin.
     */
    @Override
    public void setAdminLevel(@Nonnull AdminLevel adminLevel) {
        this.adminLevel = adminLevel;
    }

    private void disposeTextures() {
        getAnimation().dispose();
    }

    public PartyLeaderPokemon getPartyLeaderPokemon() {
        return partyLeaderPokemon;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void dispose() {
        // Releases the animation's textures first, then the follow Pokémon if there is one. The
        // partyLeaderPokemon reference stays set afterwards.
        disposeTextures();
        clearPartyLeader();
    }

    private void clearPartyLeader() {
        if (partyLeaderPokemon != null) {
            partyLeaderPokemon.dispose();
        }
    }

    /**
     * {@inheritDoc}.
     *
     * @param gender The player's gender.
     */
    @Override
    public void setGender(@Nonnull Gender gender) {
        this.gender = gender;
    }

    /**
     * {@inheritDoc}.
     *
     * @return The gender.
     */
    @Override
    @Nonnull
    public Gender getGender() {
        return gender;
    }

    @Override
    public void setupPartyLeader(final PartyLeaderPokemon newPartyLeader) {
        // Disposes any previous follow Pokémon before replacing it. newPartyLeader must be
        // non-null, because its mount flag is set right after.
        if (partyLeaderPokemon != null) {
            partyLeaderPokemon.dispose();
        }
        partyLeaderPokemon = newPartyLeader;
        partyLeaderPokemon.setOnMount(isNotOnFoot());
    }

    /**
     * {@inheritDoc}.
     *
     * @param pokedexNumber The pokedex number.
     */
    @Override
    public void setupPartyLeader(final int pokedexNumber, final boolean shiny, final int particleId, final boolean alpha) {
        if (partyLeaderPokemon != null) {
            partyLeaderPokemon.dispose();
        }
        // The new follow Pokémon starts behind the player. updatePartyLeaderPosition then
        // re-applies that position, clears its queues and turns it to the player's facing.
        partyLeaderPokemon = new DefaultPartyLeaderPokemon(pokedexNumber, getFacing(),
                getPositionForPartyLeader(position), shiny, particleId, alpha);
        updatePartyLeaderPosition();
        partyLeaderPokemon.setOnMount(isNotOnFoot());
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void updatePartyLeaderPosition() {
        // Does nothing when there is no follow Pokémon. Otherwise it snaps the Pokémon behind the
        // player, drops its pending moves, gives it the player's facing, queues one movement in
        // that direction and syncs its mount flag.
        if (partyLeaderPokemon != null) {
            partyLeaderPokemon.setPosition(getPositionForPartyLeader(position));
            partyLeaderPokemon.clearDirectionQueues();
            partyLeaderPokemon.setFacing(facing);
            partyLeaderPokemon.queueMovement(facing);
            partyLeaderPokemon.setOnMount(isNotOnFoot());
        }
    }

    /**
     * Places the follow Pokémon one 32-pixel tile opposite the facing. For example, a player at
     * (100, 200) facing LEFT gets it at (132, 200). A facing outside the four directions throws.
     */
    private Vector2 getPositionForPartyLeader(Vector2 position) {
        switch (facing) {
            case DOWN:
                return new Vector2(position.x, position.y + 32);
            case LEFT:
                return new Vector2(position.x + 32, position.y);
            case RIGHT:
                return new Vector2(position.x - 32, position.y);
            case UP:
                return new Vector2(position.x, position.y - 32);
            default:
                throw new IllegalStateException("Direction not found");

        }
    }

    @Override
    public Title getAppliedTitle() {
        return title;
    }

    @Override
    public void setTitle(Title title) {
        this.title = title;
    }

    /**
     * Behaves exactly like setTitle.
     */
    @Override
    public void updateTitle(final Title title) {
        setTitle(title);
    }

    @Override
    public float getSpriteHeight() {
        return getAnimation().getHeight();
    }

    @Override
    public void setOverBridge(final boolean isOverBridge) {
        this.isOverBridge = isOverBridge;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean isOverBridge() {
        return isOverBridge;
    }

    /**
     * Derived from isOverBridge; no separate under-bridge state is stored.
     */
    public boolean isUnderBridge() {
        return !isOverBridge;
    }

    public boolean isShowFollowPokemon() {
        return showFollowPokemon;
    }

    public void setShowFollowPokemon(final boolean showFollowPokemon) {
        this.showFollowPokemon = showFollowPokemon;
    }

    /**
     * Supplies the speed and frames that move, render, queueMovement and incrementPositions use.
     * Nothing here caches it, so whatever it returns at each call is the animation used.
     */
    public abstract Animation getAnimation();

}
