package com.jalvera.game.client.entity

/** Wild encounter mood request  */
class WildEncounterMoodRequest(emoteId: Int, packId: Int, seconds: Int, val rotate: Boolean) :
    MoodRequest(emoteId, packId, seconds)
