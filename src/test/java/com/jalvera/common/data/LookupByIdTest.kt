package com.jalvera.common.data

import com.jalvera.common.battle.BattleTier
import com.jalvera.common.battle.PartyClauseType
import com.jalvera.common.chat.ChatSystemActionFailureType
import com.jalvera.common.mining.PickaxeType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Server ids and names are turned back into constants; unknown ones fall back or fail as each
 * lookup says.
 */
class LookupByIdTest {

    @Test
    fun `rarity by id and by display name`() {
        assertEquals(Rarity.VERY_RARE, Rarity.fromId(Rarity.VERY_RARE.id))
        assertEquals(Rarity.UNKNOWN, Rarity.fromId(99))
        assertEquals(Rarity.ULTRA_RARE, Rarity.fromName(Rarity.ULTRA_RARE.toString()))
        assertEquals(Rarity.UNKNOWN, Rarity.fromName("All"))
        assertEquals(Rarity.entries.sortedBy { it.id }.drop(1), Rarity.entries.dropLast(1))
    }

    @Test
    fun `ranked tiers and clauses by id`() {
        BattleTier.entries.forEach { assertEquals(it, BattleTier[it.id]) }
        assertThrows<NoSuchElementException> { BattleTier[-5] }
        PartyClauseType.entries.forEach { assertEquals(it, PartyClauseType.get(it.id)) }
        assertEquals(PartyClauseType.UNKNOWN, PartyClauseType.get(-5))
    }

    @Test
    fun `unknown failure codes and items fall back`() {
        assertEquals(ChatSystemActionFailureType.UNDEFINED, ChatSystemActionFailureType.byCode(1234))
        assertEquals(PickaxeType.UNKNOWN, PickaxeType.getPickaxeTypeByPickaxeItemId(1))
        assertEquals(-1, PickaxeType.getPickaxeSpriteByPickaxeItemId(1))
    }
}
