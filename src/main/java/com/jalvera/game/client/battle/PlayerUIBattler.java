package com.jalvera.game.client.battle;

import com.jalvera.common.data.StatType;
import com.jalvera.common.region.PBORegion;
import com.jalvera.game.client.entity.player.Gender;
import com.jalvera.game.client.entity.pokemon.BattlePokemonStats;
import com.jalvera.game.client.entity.pokemon.HeldItem;
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove;

import java.util.List;
import java.util.Map;

/**
 * Battler which is an ally/player pokemon
 */
public interface PlayerUIBattler extends UIBattler {
    /**
     * Nature, ability, moves, gender, held item and caught region are nullable, so callers must
     * handle each one being absent.
     */
    String getNature();
    String getTranslatedAbility();
    String getAbility();
    List<PokemonMove> getMoves();
    Gender getGender();
    HeldItem getHeldItem();
    PokemonMove getMoveBySlotNumber(int slotNumber);
    PBORegion getCaughtRegion();

    /**
     * Get the party number, presumably this value is only set for us so won't be available for
     * network pokemon.
     */
    int getPartyNumber();

    /** Has we any pp left in any move  */
    boolean hasPpLeft();

    /** Lock us to our move, such as when we have outrage and we have used it once  */
    void setLockedToMove(boolean lockedToMove);

    /** Are we currently locked to a move  */
    boolean isLockedToMove();

    /** Returns the struggle move if it can use it (no move with pp)  */
    PokemonMove getStruggle();
    int getBattleLevel();
    /**
     * Stats are computed for the passed level, which need not equal battleLevel, and each stat
     * value may be null.
     */
    Map<StatType, Integer> getBattleStats(int battleLevel);
    BattlePokemonStats getStats();
}
