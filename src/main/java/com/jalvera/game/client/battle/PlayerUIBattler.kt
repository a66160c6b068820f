package com.jalvera.game.client.battle

import com.jalvera.common.data.StatType
import com.jalvera.common.region.PBORegion
import com.jalvera.game.client.entity.player.Gender
import com.jalvera.game.client.entity.pokemon.BattlePokemonStats
import com.jalvera.game.client.entity.pokemon.HeldItem
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove

/**
 * Battler which is an ally/player pokemon
 */
interface PlayerUIBattler : UIBattler {
    /**
     * Held item and caught region are nullable, so callers must handle each one being absent.
     */
    fun getNature(): String
    fun getTranslatedAbility(): String
    fun getAbility(): String
    fun getMoves(): List<PokemonMove>
    fun getGender(): Gender
    fun getHeldItem(): HeldItem?
    fun getMoveBySlotNumber(slotNumber: Int): PokemonMove?
    fun getCaughtRegion(): PBORegion?

    /**
     * Get the party number, presumably this value is only set for us so won't be available for
     * network pokemon.
     */
    fun getPartyNumber(): Int

    /** Has we any pp left in any move  */
    fun hasPpLeft(): Boolean

    /** Lock us to our move, such as when we have outrage and we have used it once  */
    fun setLockedToMove(lockedToMove: Boolean)

    /** Are we currently locked to a move  */
    fun isLockedToMove(): Boolean

    /** Returns the struggle move if it can use it (no move with pp)  */
    val struggle: PokemonMove
    val battleLevel: Int
    /**
     * Stats are computed for the passed level, which need not equal battleLevel.
     */
    fun getBattleStats(battleLevel: Int): Map<StatType, Int>
    val stats: BattlePokemonStats
}
