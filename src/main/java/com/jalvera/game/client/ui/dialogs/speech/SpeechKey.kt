package com.jalvera.game.client.ui.dialogs.speech

/**
 * Identifies one NPC's speech: the same speech id under two NPCs is two different speeches.
 */
data class SpeechKey(val npcId: Int, val speechId: Int)
