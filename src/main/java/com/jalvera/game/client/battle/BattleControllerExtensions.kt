/*
 * Turns a terrain effect from the network protocol into its English display name. GRASS, ELECTRIC,
 * MISTY and PSYCHIC are mapped, and any other value makes getTerrainName throw
 * IllegalArgumentException.
 */
package com.jalvera.game.client.battle

import com.jalvera.common.network.message.NetworkProtocol

fun getTerrainName(terrainEffect: NetworkProtocol.NetworkMessage.TerrainEffect) =
    when(terrainEffect) {
        NetworkProtocol.NetworkMessage.TerrainEffect.GRASS -> "Grassy Terrain"
        NetworkProtocol.NetworkMessage.TerrainEffect.ELECTRIC -> "Electric Terrain"
        NetworkProtocol.NetworkMessage.TerrainEffect.MISTY -> "Misty Terrain"
        NetworkProtocol.NetworkMessage.TerrainEffect.PSYCHIC -> "Psychic Terrain"
        else -> throw IllegalArgumentException("Unknown terrain $terrainEffect")
    }
