/*
 * Maps protocol enums for terrain, field effects and weather to the English display names that the
 * overlay passes into its locale patterns, and JvmName fixes the Java class name of these
 * top-level functions.
 */
@file:JvmName("BattleFieldTextOverlayTableKt")

package com.jalvera.game.client.ui.dialogs.battle

import com.jalvera.common.network.message.NetworkProtocol

fun NetworkProtocol.NetworkMessage.TerrainEffect.toUiText(): String = when (this) {
    NetworkProtocol.NetworkMessage.TerrainEffect.GRASS -> "Grassy Terrain"
    NetworkProtocol.NetworkMessage.TerrainEffect.ELECTRIC -> "Electric Terrain"
    NetworkProtocol.NetworkMessage.TerrainEffect.MISTY -> "Misty Terrain"
    NetworkProtocol.NetworkMessage.TerrainEffect.PSYCHIC -> "Psychic Terrain"
}

/**
 * Any effect without an explicit branch falls back to the enum constant's own name, underscores
 * included.
 */
fun NetworkProtocol.NetworkMessage.BattleFieldEffect.toUiText(): String = when (this) {
    NetworkProtocol.NetworkMessage.BattleFieldEffect.Light_Screen -> "Light Screen"
    NetworkProtocol.NetworkMessage.BattleFieldEffect.Trick_Room -> "Trick Room"
    NetworkProtocol.NetworkMessage.BattleFieldEffect.Aurora_Veil -> "Aurora Veil"
    NetworkProtocol.NetworkMessage.BattleFieldEffect.Tailwind -> "Tailwind"
    else -> this.toString()
}

fun NetworkProtocol.NetworkMessage.Weather.toUiText(): String = when (this) {
    NetworkProtocol.NetworkMessage.Weather.SUN -> "Sun"
    NetworkProtocol.NetworkMessage.Weather.RAIN -> "Rain"
    NetworkProtocol.NetworkMessage.Weather.SNOW -> "Snow"
    NetworkProtocol.NetworkMessage.Weather.SANDSTORM -> "Sandstorm"
    // The harsh variants share their base names and HAIL shows as "Snow", so these pairs look the
    // same on screen; any other constant gives "Unknown".
    NetworkProtocol.NetworkMessage.Weather.HARSH_SUNGLIGHT -> "Sun"
    NetworkProtocol.NetworkMessage.Weather.HARSH_RAIN -> "Rain"
    NetworkProtocol.NetworkMessage.Weather.HAIL -> "Snow"
    else -> "Unknown"
}
