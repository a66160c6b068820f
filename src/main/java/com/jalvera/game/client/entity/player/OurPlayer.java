/*
 * Holds the local player's own state: party, bag, money, titles, achievements, mood packs, HM
 * flags and per-region difficulty values, most of it behind plain getters and setters. Movement
 * input enters through queueMovement, which feeds both the inherited directionQueue and the party
 * leader, and move() advances the leader before the superclass step. Mount and surf changes go
 * through the MountUpdateHandler, and each is followed by updateAnimations, which the constructor
 * also runs once after the fields it reads are set. Name, title and mood display is handled by an
 * OurHUD built on the secondary stage.
 */
package com.jalvera.game.client.entity.player;

import box2dLight.RayHandler;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.Queue;
import com.jalvera.common.achievements.Title;
import com.jalvera.common.mining.PickaxeType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.game.client.entity.Emotional;
import com.jalvera.game.client.entity.MoodRequest;
import com.jalvera.game.client.entity.MountUpdateHandler;
import com.jalvera.game.client.entity.player.animation.MountablePlayerAnimation;
import com.jalvera.game.client.entity.player.animation.PlayerAnimation;
import com.jalvera.game.client.entity.player.bag.Bag;
import com.jalvera.game.client.entity.player.bag.Item;
import com.jalvera.game.client.entity.player.manager.AdminLevel;
import com.jalvera.game.client.entity.pokemon.OurPokemon;
import com.jalvera.game.client.ui.widget.hud.OurHUD;
import com.jalvera.game.client.ui.widget.hud.ReAddableHUD;
import com.jalvera.game.client.util.Optional;
import com.jalvera.game.client.util.Predicate;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ArrayUtils;

public class OurPlayer extends Player implements Emotional {

    /**
     * Sentinel for no equipped rod; equippedFishingRodId starts with it and hasEquippedFishingRod
     * compares against it.
     */
    private static final int NO_FISHING_ROD_ID = -1;
    public boolean fishingAutomationEnabled = false;
    private static final int SINNOH_WORLD_MAP_ID = 1156;
    private static final int SURF_HM_ITEM_ID = 164;
    /**
     * Stored as passed in; its order drives sorting, lookups and getPartyDatabaseIdList.
     */
    private final List<OurPokemon> party;
    private final MountUpdateHandler mountUpdateHandler;
    private final MountablePlayerAnimation animation;
    /**
     * Created by the constructor rather than passed in, so this object owns it and releases it in
     * dispose().
     */
    private final ReAddableHUD playerHUD;
    private boolean battling;
    private boolean canProceed;
    private boolean rockClimbApplied;
    private boolean strengthApplied;
    private final Bag bag;
    private int money;
    private int shinyParticleNumber;
    private boolean flashAttached;
    private boolean gamePassApplied;
    private int donatorTokens;
    private boolean showTrainerCard;
    private long crewId;
    private boolean waterfallApplied;
    private boolean pboMembershipApplied;
    private IntArray titles;
    private boolean canUsePokedex;
    private final BitSet unlockedAchievements;
    private final IntSet unlockedMoodPacks;
    private boolean hideOtherTrainers;
    private int equippedFishingRodId = NO_FISHING_ROD_ID;
    private int kantoDifficulty;
    private int hoennDifficulty;
    private int sinnohDifficulty;
    private int jvalohDifficulty;
    private boolean autoEvAssignment;

    public OurPlayer(String userName, Title title, long id, Vector2 position, Direction facing,
                     List<OurPokemon> party, Bag bag, int money, AdminLevel adminLevel,
                     MountablePlayerAnimation animation, MountUpdateHandler mountUpdateHandler,
                     boolean isOverBridge, Stage secondaryStage, boolean gamePassApplied,
                     BitSet unlockedAchievements, IntSet unlockedMoodPacks,
                     OrthographicCamera gameCamera, boolean showFollowPokemon) {
        // The direction queue starts with room for 32 entries; a libGDX Queue grows beyond its
        // initial size when needed.
        super(userName, title, id, position, facing.getNumber(), new Queue<>(32), adminLevel, isOverBridge, showFollowPokemon);
        this.party = party;
        this.mountUpdateHandler = mountUpdateHandler;
        this.battling = false;
        this.canProceed = true;
        this.bag = bag;
        this.money = money;
        this.animation = animation;
        // The inherited stage is assigned before the HUD is built on it.
        this.secondaryStage = secondaryStage;
        this.playerHUD = new OurHUD(userName, secondaryStage, gameCamera);
        this.gamePassApplied = gamePassApplied;
        this.unlockedAchievements = unlockedAchievements;
        this.unlockedMoodPacks = unlockedMoodPacks;
        // Runs last so mountUpdateHandler and animation are already assigned; its null check on
        // partyLeaderPokemon handles a player built before any follower is set up.
        updateAnimations();
    }

    @Override
    public PlayerAnimation getAnimation() {
        return animation;
    }

    public List<OurPokemon> getParty() {
        return party;
    }

    /**
     * Simply heals each Pokemon in the party
     */
    public void healParty() {
        for (OurPokemon ourPokemon : party) {
            ourPokemon.heal();
        }
    }

    public boolean hasFishingRod() {
        // True only when the bag holds item id 634; it does not look at equippedFishingRodId.
        return bag.hasItem(634);
    }

    public boolean hasEquippedFishingRod() {
        return equippedFishingRodId != NO_FISHING_ROD_ID;
    }

    public void setEquippedFishingRodId(int rodId) {
        this.equippedFishingRodId = rodId;
    }

    public int getEquippedFishingRodId() {
        return equippedFishingRodId;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public void addMoney(int moneyToAdd) {
        this.money += moneyToAdd;
    }

    /**
     * Money never goes below zero here: deducting 150 from 100 leaves 0, not -50.
     */
    public void deductMoney(int moneyToDeduct) {
        money -= moneyToDeduct;
        if (money < 0) {
            money = 0;
        }
    }

    public boolean isBattling() {
        return battling;
    }

    public void setBattling(boolean battling) {
        this.battling = battling;
    }

    /**
     * Writes into the existing position vector rather than replacing it.
     */
    public void setPosition(int mapPosX, int mapPosY) {
        this.position.x = mapPosX;
        this.position.y = mapPosY;
    }

    @Override
    public void move() {
        // The leader steps before the player. There is no null check, unlike updateAnimations, so
        // a party leader must exist before move, queueMovement or render is called.
        partyLeaderPokemon.move();
        super.move();
    }

    @Override
    public void queueMovement(@Nonnull NetworkMessage.Direction direction) {
        // The follower receives every direction at the current speed, including one that only
        // changes facing.
        partyLeaderPokemon.setSpeed(animation.getSpeed());
        partyLeaderPokemon.queueMovement(direction);

        // A direction other than the current facing adds a single entry; the same direction adds
        // 32 divided by the animation speed entries, so speed 4 gives 8 entries and speed 8 gives
        // 4.
        if (facing != direction) {
            directionQueue.addLast(direction);
        } else {
            for (int i = 0; i < 32 / animation.getSpeed(); i++) {
                directionQueue.addLast(direction);
            }
        }
    }

    public boolean canProceed() {
        return canProceed;
    }

    public void canProceed(boolean canProceed) {
        this.canProceed = canProceed;
    }

    public Bag getBag() {
        return bag;
    }

    public void updateItemQuantity(NetworkMessage.ItemUsedMessage itemUsedMessage) {
        // The scan stops at the first bag item with the message's id. If none matches, an
        // IllegalStateException naming the message is thrown; otherwise the quantity is
        // overwritten with the message's value rather than adjusted by it.
        Optional<Item> found = Optional.empty();
        for (Item item : bag.getItems()) {
            if (item.getId() == itemUsedMessage.getItemId()) {
                found = Optional.of(item);
                break;
            }
        }
        found.orElseThrow(() -> new IllegalStateException("Cannot find item for message " + itemUsedMessage))
                .setQuantity(itemUsedMessage.getQuantity());
        bag.compact();
    }

    public void sortPokemon() {
        // Reorders the party list in place by the natural ordering of OurPokemon.
        Collections.sort(party);
    }

    public void sortPartyAndMoves() {
        sortPokemon();
        for (OurPokemon ourPokemon : party) {
            ourPokemon.sortMoves();
        }
    }

    public OurPokemon getPokemonByPartyNumber(final int partyNumber) {
        // Both lookups capture their final parameter in an anonymous Predicate and return the
        // first match in party order.
        return findPokemon(new Predicate<OurPokemon>() {
            @Override
            public boolean test(OurPokemon ourPokemon) {
                return ourPokemon.getPartyNumber() == partyNumber;
            }
            }, "Could not find pokemon with party number " + partyNumber);
    }

    public OurPokemon getPokemonByDatabaseId(final long databaseId) {
        return findPokemon(new Predicate<OurPokemon>() {
            @Override
            public boolean test(OurPokemon ourPokemon) {
                return ourPokemon.getDatabaseId() == databaseId;
            }
        }, "Could not find pokemon with id " + databaseId);
    }

    private OurPokemon findPokemon(Predicate<OurPokemon> predicate, String errorMessage) {
        for (OurPokemon ourPokemon : party) {
            if (predicate.test(ourPokemon)) {
                return ourPokemon;
            }
        }
        // Reached when no member matches, an empty party included; the caller's message becomes
        // the exception text.
        throw new IllegalArgumentException(errorMessage);
    }


    @Override
    public void render(@Nonnull Batch spriteBatch) {
        // The follower is skipped while surfing or when hidden. Facing up, it is drawn after the
        // player and appears on top; otherwise it is drawn first. The sprite is drawn 16 units
        // left of position.x, and the batch must be a SpriteBatch for the follower cast.
        if (isShowFollowPokemon() && !isSurfing()) {
            if (facing == Direction.UP) {
                animation.render(spriteBatch, position.x - 16, position.y);
                partyLeaderPokemon.render((SpriteBatch)spriteBatch);
            } else {
                partyLeaderPokemon.render((SpriteBatch)spriteBatch);
                animation.render(spriteBatch, position.x - 16, position.y);
            }
        } else {
            animation.render(spriteBatch, position.x - 16, position.y);
        }
    }

    public int getDonatorTokens() {
        return donatorTokens;
    }

    public void setDonatorTokens(int donatorTokens) {
        this.donatorTokens = donatorTokens;
    }

    public void resetParty() {
        for (OurPokemon ourPokemon : party) {
            ourPokemon.resetStageModifiers();
        }
    }

    public boolean isShowTrainerCard() {
        return showTrainerCard;
    }

    public void setShowTrainerCard(boolean showTrainerCard) {
        this.showTrainerCard = showTrainerCard;
    }

    public long getCrewId() {
        return crewId;
    }

    public void setCrewId(long crewId) {
        this.crewId = crewId;
    }

    public int getShinyParticleNumber() {
        return shinyParticleNumber;
    }

    public void setShinyParticleId(int shinyParticleId) {
        this.shinyParticleNumber = shinyParticleId;
    }

    public void setFlashAttached(boolean flashAttached) {
        this.flashAttached = flashAttached;
    }

    public boolean isFlashAttached() {
        return flashAttached;
    }

    public List<Long> getPartyDatabaseIdList() {
        // Builds a new list on each call, in party order, so callers can change it without
        // touching the party.
        List<Long> list = new ArrayList<>();
        for (OurPokemon ourPokemon : getParty()) {
            list.add(ourPokemon.getDatabaseId());
        }
        return list;
    }

    public IntArray getTitles() {
        return titles;
    }

    public void setTitles(List<Integer> titles) {
        // Copies into a new IntArray; a null element makes ArrayUtils.toPrimitive throw
        // NullPointerException. Until this runs, titles is null, so getTitles returns null and
        // addTitle throws.
        this.titles = new IntArray(ArrayUtils.toPrimitive(titles.toArray(new Integer[0])));
    }

    public void showNameAndTitleLabel() {
        playerHUD.reAdd();
    }

    public void addTitle(int id) {
        titles.add(id);
    }

    public boolean hasSpaceInParty() {
       // False only at exactly 6 members, so it is always the negation of isPartyFull.
       return party.size() != 6;
    }

    public boolean canDepositMorePokemon() {
        // True only with two or more members, so one would remain after depositing one.
        return party.size() > 1;
    }

    public void setCanUsePokedex(boolean canUse) {
        this.canUsePokedex = canUse;
    }

    public boolean canNotUsePokedex() {
        return !canUsePokedex;
    }

    public void jumpLedge() {
        animation.jumpLedge();
    }

    public void handleDarkEnvironment(RayHandler rayHandler, Color color) {
        animation.turnOnLights(rayHandler, position, color);
    }

    public void handleDayEnvironment() {
        animation.turnOffLights();
    }

    public boolean isOnBicycle() {
        return animation.isOnBicycleMount();
    }

    public boolean isRunning() {
       return animation.isRunning();
    }

    public boolean isSurfing() {
        return mountUpdateHandler.getSurfing();
    }

    /**
     * Returns if the player is doing something else than walking protecting
     * against walking into something while surfing etc.
     * @return true if doing something else, otherwise false
     */
    @Override
    public boolean isNotOnFoot() {
        return mountUpdateHandler.isNotOnFoot();
    }

    public boolean hasPokemonWithSurfInPartyOrSurfHMInBag() {
        // Either condition is enough: a party member with a move named "Surf", checked first, or
        // the HM item in the bag.
        return hasPokemonWithMoveInParty("Surf") || bag.hasItem(SURF_HM_ITEM_ID);
    }

    public boolean hasPokemonWithMoveInParty(String moveName) {
        // Stops at the first member that has the move; an empty party gives false.
        for (OurPokemon p : party) {
            if (p.hasMoveWithName(moveName)) {
                return true;
            }
        }
        return false;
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
    public void removeSurfing() {
        mountUpdateHandler.removeSurfing();
        updateAnimations();
    }

    @Override
    public void setSurfing() {
        mountUpdateHandler.setSurfing();
        updateAnimations();
    }

    @Override
    public void updateAnimations() {
        mountUpdateHandler.updateAnimation(animation);
        if (partyLeaderPokemon != null) {
            partyLeaderPokemon.setOnMount(mountUpdateHandler.isNotOnFoot());
            updatePartyLeaderPosition();
        }
    }

    @Override
    public boolean getMounted() {
        return mountUpdateHandler.isMounted();
    }

    public Integer getMountId() {
        // Surfing takes precedence: the surf mount id is returned while surfing, otherwise the
        // land mount id.
        if (mountUpdateHandler.getSurfing()) {
            return mountUpdateHandler.getSurfMountId();
        }
        return mountUpdateHandler.getLandMountId();
    }

    @Override
    public void showMood(@Nonnull MoodRequest moodRequest) {
        this.playerHUD.showMood(moodRequest);
    }

    @Override
    public void clearMood() {
        this.playerHUD.clearMood();
    }

    @Override
    public void positionHUDElements(@Nonnull OrthographicCamera gameCamera) {
        playerHUD.position(gameCamera, position, animation);
    }

    @Override
    public void dispose() {
        super.dispose();
        playerHUD.dispose();
    }

    @Override
    public void zoomChanged(OrthographicCamera camera) {
        playerHUD.zoomChanged(camera);
    }

    public void updatePartyLeaderIfEvolved(long id) {
        // Throws if the id is not in the party. The follower is rebuilt only when the changed
        // Pokemon leads, using its dex number and its shiny and alpha flags plus the player's
        // shiny particle number.
        OurPokemon pokemonByDatabaseId = getPokemonByDatabaseId(id);
        if (pokemonByDatabaseId.isPartyLeader()) {
            setupPartyLeader(pokemonByDatabaseId.getPokedexNum(), pokemonByDatabaseId.isShiny(), shinyParticleNumber, pokemonByDatabaseId.isAlpha());
        }
    }

    public boolean isStrengthApplied() {
        return strengthApplied;
    }

    public void setStrengthApplied(boolean strengthApplied) {
        this.strengthApplied = strengthApplied;
    }

    public boolean isRockClimbApplied() {
        return rockClimbApplied;
    }

    public void setRockClimbApplied(boolean rockClimbApplied) {
        this.rockClimbApplied = rockClimbApplied;
    }

    public boolean isWaterfallApplied() {
        return waterfallApplied;
    }

    public void setWaterfallApplied(boolean waterfallApplied) {
        this.waterfallApplied = waterfallApplied;
    }

    public boolean isPartyFull() {
        return party.size() == 6;
    }

    public boolean isGamePassApplied() {
        return gamePassApplied;
    }

    public void setGamePassApplied(boolean gamePassApplied) {
        this.gamePassApplied = gamePassApplied;
    }

    public BitSet getUnlockedAchievements() {
        return unlockedAchievements;
    }

    public void addAchievement(int achievementId) {
        // Sets a bit in the BitSet handed to the constructor, which is stored without copying, so
        // the caller's set and getUnlockedAchievements both see it.
        unlockedAchievements.set(achievementId);
    }

    public void addUnlockedMoodPackId(int moodPackId) {
        // Adding an id that is already present leaves the set unchanged.
        unlockedMoodPacks.add(moodPackId);
    }

    public IntSet getUnlockedMoodPacks() {
        return unlockedMoodPacks;
    }

    public void resetHMApplied() {
        // Clears all three HM flags together.
        waterfallApplied = false;
        strengthApplied = false;
        rockClimbApplied = false;
    }

    public void setHideServerSideTrainers(boolean hasHideOtherTrainers) {
        // Despite the setter's name, this writes hideOtherTrainers, which isHideOtherTrainers
        // reads back.
        this.hideOtherTrainers = hasHideOtherTrainers;
    }

    public boolean isHideOtherTrainers() {
        return hideOtherTrainers;
    }

    @Override
    public void usePickaxe(PickaxeType type) {
        animation.usePickaxe(type);
    }

    @Override
    public void updateDrawName(boolean shouldDrawName) {
        playerHUD.toggleHide(shouldDrawName);
    }

    public boolean isPboMembershipApplied() {
        return pboMembershipApplied;
    }

    public void setPboMembershipApplied(boolean pboMembershipApplied) {
        this.pboMembershipApplied = pboMembershipApplied;
    }

    public boolean hasSinnohWorldMap() {
        // Owning the item with SINNOH_WORLD_MAP_ID is the only check.
        return bag.hasItem(SINNOH_WORLD_MAP_ID);
    }

    public int getSinnohDifficulty() {
        return sinnohDifficulty;
    }

    public void setSinnohDifficulty(int sinnohDifficulty) {
        this.sinnohDifficulty = sinnohDifficulty;
    }

    public int getJvalohDifficulty() {
        return jvalohDifficulty;
    }

    public void setJvalohDifficulty(int jvalohDifficulty) {
        this.jvalohDifficulty = jvalohDifficulty;
    }

    public int getHoennDifficulty() {
        return hoennDifficulty;
    }

    public void setHoennDifficulty(int hoennDifficulty) {
        this.hoennDifficulty = hoennDifficulty;
    }

    public int getKantoDifficulty() {
        return kantoDifficulty;
    }

    public void setKantoDifficulty(int kantoDifficulty) {
        this.kantoDifficulty = kantoDifficulty;
    }

    public boolean isAutoEvAssignment() {
        return autoEvAssignment;
    }

    public void setAutoEvAssignment(boolean autoEvAssignment) {
        this.autoEvAssignment = autoEvAssignment;
    }
}
