/*
 * Checks PokemonType.getEffectiveness, called with an attacking type and two defending types,
 * against the product of the type chart's multipliers.
 */
package com.jalvera.common.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PokemonTypeTest {

    @Test
    fun `effectiveness multiplies the chart over both defending types`() {
        // None or null as the second type leaves the first type's multiplier unchanged: Water on
        // Fire gives 2.
        assertEquals(2f, PokemonType.getEffectiveness(PokemonType.Water, PokemonType.Fire, PokemonType.None))
        // Ice is 2 against both Grass and Dragon, giving 2 × 2 = 4, and Fire is 0.5 against both
        // Water and Rock, giving 0.25.
        assertEquals(4f, PokemonType.getEffectiveness(PokemonType.Ice, PokemonType.Grass, PokemonType.Dragon))
        assertEquals(0.25f, PokemonType.getEffectiveness(PokemonType.Fire, PokemonType.Water, PokemonType.Rock))
        // Fighting is 0.5 against Poison and 2 against Dark, and the two cancel out to 1.
        assertEquals(1f, PokemonType.getEffectiveness(PokemonType.Fighting, PokemonType.Poison, PokemonType.Dark))
        assertEquals(1f, PokemonType.getEffectiveness(PokemonType.Normal, PokemonType.Normal, null))
        // The chart is not symmetric.
        assertEquals(0.5f, PokemonType.getEffectiveness(PokemonType.Bug, PokemonType.Fairy, null))
        assertEquals(1f, PokemonType.getEffectiveness(PokemonType.Fairy, PokemonType.Bug, null))
    }

    @Test
    fun `an immunity wins over any weakness`() {
        // Ground has no effect on Flying, so its 2 against Fire is multiplied by 0.
        assertEquals(0f, PokemonType.getEffectiveness(PokemonType.Ground, PokemonType.Fire, PokemonType.Flying))
        assertEquals(0f, PokemonType.getEffectiveness(PokemonType.Normal, PokemonType.Ghost, PokemonType.None))
        assertEquals(0f, PokemonType.getEffectiveness(PokemonType.Dragon, PokemonType.Dragon, PokemonType.Fairy))
        assertEquals(0f, PokemonType.getEffectiveness(PokemonType.Poison, PokemonType.Grass, PokemonType.Steel))
    }
}
