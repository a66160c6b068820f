/*
 * Checks the battle-stat formula for HP and for the other stats, the loading of natures with their
 * translated names, and the conversion of stat maps to mutable and immutable maps.
 * NatureService.load() runs once before any test, because getNature and the nature scaling inside
 * getBattleStat read the loaded natures.
 */
package com.jalvera.common.data

import com.jalvera.common.utils.toImmutableStatTypeMap
import com.jalvera.common.utils.toMutableStatTypeMap
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class StatTypeTest {

    companion object {
        @JvmStatic
        @BeforeAll
        fun loadNatures() = NatureService.load()
    }

    @Test
    fun `hp adds the level and ten and ignores the nature`() {
        // (2 * 45 + 31 + 252 / 4) * 50 / 100 = 92, then + 50 + 10
        assertEquals(152, StatType.BASE_HP.getBattleStat(45, 252, 31, 50, "Adamant"))
        // At level 1 the scaled part is (2 * 1 + 0 + 0) * 1 / 100 = 0, so only level 1 plus 10 is
        // left, giving 11.
        assertEquals(11, StatType.BASE_HP.getBattleStat(1, 0, 0, 1, "Hardy"))
    }

    @Test
    fun `other stats add five and are scaled by the nature`() {
        // (2 * 100 + 31 + 63) * 100 / 100 + 5 = 299
        assertEquals(328, StatType.ATK.getBattleStat(100, 252, 31, 100, "Adamant"))
        // Adamant gives 1.1 × 299 = 328.9 for Attack, asserted as 328, and 0.9 × 299 = 269.1 for
        // Special Attack, asserted as 269, so the fraction is dropped.
        assertEquals(269, StatType.SP_ATK.getBattleStat(100, 252, 31, 100, "Adamant"))
        assertEquals(299, StatType.SPEED.getBattleStat(100, 252, 31, 100, "Adamant"))
        // Hardy raises and lowers Attack, so it is neutral.
        assertEquals(299, StatType.ATK.getBattleStat(100, 252, 31, 100, "Hardy"))
        // 0.9 of 100 stays 90 and is not rounded down to 89.
        assertEquals(90, StatType.ATK.getBattleStat(40, 0, 15, 100, "Modest"))
    }

    @Test
    fun `natures load with their translations`() {
        assertEquals(StatType.SP_ATK, NatureService.getNature("Modest").increasingStat)
        // The "pt" entry of the translation map is expected to hold the loaded Portuguese name.
        assertEquals("Adamant-pt", NatureService.getNature("Adamant").translatedNaturesMap["pt"])
    }

    @Test
    fun `an empty stat map converts to an empty one`() {
        assertTrue(mapOf<StatType, Int>().toMutableStatTypeMap().isEmpty())
        assertTrue(mapOf<StatType, Int>().toImmutableStatTypeMap().isEmpty())
        // A non-empty map keeps its entries when converted.
        assertEquals(mapOf(StatType.ATK to 4), mapOf(StatType.ATK to 4).toMutableStatTypeMap())
    }
}
