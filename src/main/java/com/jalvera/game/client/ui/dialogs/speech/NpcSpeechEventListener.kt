/*
 * Maps speech event strings onto NPC actions: events starting with "mood" show a mood, "jump"
 * makes the NPC jump, others are ignored.
 */
package com.jalvera.game.client.ui.dialogs.speech

import com.jalvera.game.client.entity.MoodRequest
import com.jalvera.game.client.entity.Npc

@Suppress("Unused")
internal class NpcSpeechEventListener(private val npc: Npc) : SpeechEventListener {

    override fun event(event: String) {
        if (event.startsWith("mood")) {
            // For "mood-1-2-3" the parts give MoodRequest(1, 2, 3); missing or non-numeric parts
            // throw.
            val emoteData = event.split("-")
            npc.showMood(
                MoodRequest(
                    emoteData[1].toInt(),
                    emoteData[2].toInt(),
                    emoteData[3].toInt()
                )
            )
        } else if (event == "jump") {
            npc.jump()
        }

    }

}
