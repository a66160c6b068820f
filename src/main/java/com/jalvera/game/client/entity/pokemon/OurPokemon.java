/*
 * Extends the base battler with the player's own data: EV/IV stats, moves, experience, party slot,
 * nature, held item, happiness and IV item counters. Max HP has no stored value here; it is
 * derived from the stats object using the nature and current level, so healing and HP gains cap
 * against that rather than the parent's field. A fixed Struggle move sits outside the move list
 * and is reached only by slot lookup. Ordering, both as Comparable and as Comparator, follows the
 * party slot number.
 */
package com.jalvera.game.client.entity.pokemon;

import com.jalvera.common.data.Rarity;
import com.jalvera.common.data.StatType;
import com.jalvera.common.region.PBORegion;
import com.jalvera.game.client.battle.PlayerUIBattler;
import com.jalvera.game.client.entity.player.Gender;
import com.jalvera.game.client.entity.pokemon.enums.StatusEffect;
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.util.Optional;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class OurPokemon extends Pokemon implements PlayerUIBattler,
        Comparator<OurPokemon>,
        Comparable<OurPokemon> {

    /**
     * Starts false and changes only through setLockedToMove.
     */
    private boolean isLockedToMove;
    /**
     * Party slot; 0 marks the party leader.
     */
    private int slotNum;
    private final CustomisableEVIVStats stats;
    /**
     * Kept as passed in, so sortMoves and heal act on the caller's list itself.
     */
    private final List<PokemonMove> moves;
    private int exp;
    private int expForNextLevel;
    private int evolutionPokedexNum;
    private final String nature;
    private final Gender gender;
    private final String caughtLocation;
    private final String originalOwner;
    private String ability;
    private PBORegion caughtRegion;
    private final PokemonSkillData pokemonSkillData;

    /**
     * Held apart from the move list, so hasPpLeft, hasAllMovesAtMaxPp and getMoveById never see
     * it.
     */
    private final PokemonMove struggle;
    private HeldItem heldItem;
    private int happiness;
    private final Rarity rarity;
    private int ivPotionsUsed;
    private int ivRandomizersUsed;
    private final String translatedNature;

    public OurPokemon(int pokedexNum, Map<StatType, Integer> baseStatBattleStagesStage, long databaseId,
                      CustomisableEVIVStats stats, List<PokemonMove> moves, int exp,
                      int expNextLevel, int slot, int evolutionPokedexNum, boolean isShiny,
                      boolean isAlpha, String nature, Gender gender, int itemId,
                      String caughtLocation, String originalOwner, StatusEffect statusEffect,
                      String ability, int level, int currentHp, int happiness, Rarity rarity,
                      int ivPotionsUsed, int ivRandomizersUsed, PBORegion caughtRegion,
                      PokemonSkillData pokemonSkillData) {
        // The parent loads species name and types from the Pokédex number before any field here is
        // set.
        super(databaseId, pokedexNum, baseStatBattleStagesStage, isShiny, isAlpha);
        this.stats = stats;
        this.moves = moves;
        this.exp = exp;
        this.expForNextLevel = expNextLevel;
        this.evolutionPokedexNum = evolutionPokedexNum;
        this.nature = nature;
        this.gender = gender;
        this.caughtLocation = caughtLocation;
        this.originalOwner = originalOwner;
        this.ability = ability;
        this.caughtRegion = caughtRegion;
        this.pokemonSkillData = pokemonSkillData;
        this.setPartyNumber(slot);
        // Anonymous subclass whose translated name is always the literal "Struggle".
        this.struggle = new PokemonMove(-1, Integer.MAX_VALUE, Integer.MAX_VALUE, "Struggle",
                -1, 10) {
            @Override
            public String getTranslatedName() {
                return "Struggle";
            }
        };
        // A negative item id means no held item and leaves the field null; 0 and above create a
        // HeldItem.
        this.heldItem = itemId < 0 ? null : new HeldItem(itemId);
        // Status, level and current HP are parent fields, set directly after the super call.
        this.statusEffect = statusEffect;
        this.level = level;
        this.currHp = currentHp;
        this.happiness = happiness;
        this.rarity = rarity;
        this.ivPotionsUsed = ivPotionsUsed;
        this.ivRandomizersUsed = ivRandomizersUsed;
        // Translated once here, so the stored translated nature does not follow later lookups.
        this.translatedNature = PokemonUIUtils.getTranslatedNature(nature);
    }

    @Override
    public PBORegion getCaughtRegion() {
        return caughtRegion;
    }

    public void setCaughtRegion(PBORegion caughtRegion) {
        this.caughtRegion = caughtRegion;
    }

    public String getOriginalOwner() {
        return originalOwner;
    }

    public String getCaughtLocation() {
        return caughtLocation;
    }

    public void setHeldItem(HeldItem heldItem) {
        this.heldItem = heldItem;
    }

    @Override
    public HeldItem getHeldItem() {
        return heldItem;
    }

    @Override
    public Gender getGender() {
        return gender;
    }

    @Override
    @Nonnull
    public CustomisableEVIVStats getStats() {
        return stats;
    }

    @Override
    public void setCurrentHp(int currHp) {
        this.currHp = currHp;
    }

    @Override
    public int getCurrentHp() {
        return currHp;
    }

    @Override
    public void setMaxHp(int maxHp) {
        // Max HP comes from the stats object, so setting it directly is refused.
        throw new UnsupportedOperationException("Cannot invoke the method from super " +
                "class User Pokemon, use stats map instead.");
    }

    @Override
    public int getBattleMaxHp() {
        // Recomputed on every call from nature and current level, so a level change moves the cap
        // at once.
        return stats.getBattleMaxHp(nature, level);
    }

    public void heal() {
        // Restores HP to the computed max, clears the non-volatile status and refills PP on every
        // listed move; Struggle is left untouched.
        currHp = getBattleMaxHp();
        this.statusEffect = StatusEffect.NONE;
        for (PokemonMove x : moves) {
            x.restorePp();
        }
    }

    @Override
    @Nonnull
    public List<PokemonMove> getMoves() {
        return moves;
    }

    @Override
    public void decreaseHp(int damage) {
        // Clamps at zero: 10 HP taking 25 damage ends at 0, not -15.
        currHp -= damage;
        if (currHp < 0) {
            currHp = 0;
        }
    }

    @Override
    public boolean isFainted() {
        return getCurrentHp() <= 0;
    }

    @Override
    @Nonnull
    public PokemonMove getStruggle() {
        return struggle;
    }

    @Override
    public boolean hasPpLeft() {
        // Returns true as soon as one move has PP above zero; an empty move list gives false.
        for (PokemonMove x : moves) {
            if (x.getCurrPp() > 0) {
                return true;
            }
        }
        return false;
    }

    public void setExpForNextLevel(int expForNextLevel) {
        this.expForNextLevel = expForNextLevel;
    }

    public void setExp(int currExp) {
        this.exp = currExp;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getLevel() {
        return level;
    }

    public void addExp(int exp) {
        // Only adds; no comparison with expForNextLevel or level change happens here.
        this.exp += exp;
    }

    public int getExp() {
        return exp;
    }

    public int getExpForNextLevel() {
        return expForNextLevel;
    }

    @Override
    public int getPartyNumber() {
        return slotNum;
    }

    public void setPartyNumber(int slot) {
        this.slotNum = slot;
    }

    public int getEvolutionPokedexNum() {
        return evolutionPokedexNum;
    }

    public void setEvolutionPokedexNum(int evolutionPokedexNum) {
        this.evolutionPokedexNum = evolutionPokedexNum;
    }

    public void sortMoves() {
        // Reorders the shared list in place using PokemonMove's natural order.
        Collections.sort(moves);
    }

    @Override
    public void increaseHp(int hpAbsorbed) {
        // Caps at the computed max: with a max of 50 and 45 HP, absorbing 10 gives 50.
        currHp = Math.min(getBattleMaxHp(), currHp + hpAbsorbed);
    }

    @Override
    public boolean isLockedToMove() {
        return isLockedToMove;
    }

    public boolean hasMoveWithName(String moveName) {
        for (PokemonMove m : moves) {
            // Compares the English name ignoring case, not the translated name.
            if (m.getEnglishName().equalsIgnoreCase(moveName)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setLockedToMove(boolean isLockedToMove) {
        this.isLockedToMove = isLockedToMove;
    }

    @Override
    public Map<StatType, Integer> getBattleStats(int levelToUse) {
        return stats.getBattleStats(nature, levelToUse);
    }

    @Override
    @Nonnull
    public String getNature() {
        return nature;
    }

    public String getTranslatedNature() {
        return translatedNature;
    }

    @Override
    @Nonnull
    public String getAbility() {
        return ability;
    }

    @Override
    @Nonnull
    public PokemonMove getMoveBySlotNumber(int slot) {
        // Listed moves are searched first, then the Struggle slot; any other slot throws rather
        // than returning null.
        for (PokemonMove x : moves) {
            if (x.getSlotNum() == slot) {
                return x;
            }
        }
        if (slot == struggle.getSlotNum()) {
            return struggle;
        }
        throw new IllegalArgumentException("No move at slot " + slot);
    }

    /**
     * Unlike the strict lookup, this never returns Struggle and reports a miss as empty.
     */
    public Optional<PokemonMove> getMoveBySlotNumberOptional(int slot) {
        for (PokemonMove x : moves) {
            if (x.getSlotNum() == slot) {
                return Optional.of(x);
            }
        }
        return Optional.empty();
    }

    public void setAbility(String ability) {
        this.ability = ability;
    }

    @Override
    public String toString() {
        return name;
    }


    @Override
    public int compare(OurPokemon o1, OurPokemon o2) {
        // Ascending by slot: slot 1 against slot 3 gives -2, so slot 1 sorts first.
        return o1.getPartyNumber() - o2.getPartyNumber();
    }

    @Override
    public int compareTo(OurPokemon o) {
        return this.getPartyNumber() - o.getPartyNumber();
    }

    public boolean hasAllMovesAtMaxPp() {
        // An empty move list counts as all moves at max PP.
        for (PokemonMove move : moves) {
            if (!move.isAtFullPp()) return false;
        }
        return true;
    }

    public PokemonMove getMoveById(long moveId) {
        for (PokemonMove move : moves) {
            if (move.getMoveId() == moveId) return move;
        }

        // Throws instead of returning null when no listed move has the id.
        throw new IllegalArgumentException("No move with id " + moveId + " for pokemon with id " + databaseId);
    }

    public void setHappiness(int happiness) {
        this.happiness = happiness;
    }

    public int getHappiness() {
        return happiness;
    }

    public boolean isPartyLeader() {
        return slotNum == 0;
    }

    public Rarity getRarity() {
        return rarity;
    }

    public int getIvPotionsUsed() {
        return ivPotionsUsed;
    }

    public int getIvRandomizersUsed() {
        return ivRandomizersUsed;
    }

    /**
     * The potion counter can be reset below, while the randomizer counter only grows.
     */
    public void incrementIvPotionsUsed() {
        this.ivPotionsUsed++;
    }

    public void incrementIvRandomizersUsed() {
        this.ivRandomizersUsed++;
    }

    public void resetIvPotionsUsed() {
        this.ivPotionsUsed = 0;
    }

    @Override
    public int getBattleLevel() {
        // Only the plain level is available; this battler has no separate battle level.
        throw new UnsupportedOperationException("Battle level not supported");
    }

    public PokemonSkillData getPokemonSkillData() {
        return pokemonSkillData;
    }

    @Override
    public String getTranslatedAbility() {
        // Translated on every call from the current ability, so setAbility shows at once.
        return PokemonUIUtils.getTranslatedAbilityName(ability);
    }
}
