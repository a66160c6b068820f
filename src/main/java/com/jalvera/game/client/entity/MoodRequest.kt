package com.jalvera.game.client.entity

/**
 * A request to show a mood, basic required data for an entity to show it
 */
open class MoodRequest(val emoteId: Int, val packId: Int, val seconds: Int)
