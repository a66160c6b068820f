package com.jalvera.common.quest

/**
 * Pairs a map and NPC with an optional quest id; questId defaults to null.
 */
data class Quest(
        val questId: Int? = null, // Can be empty
        val mapId: Int,
        val npcID: Int
)
