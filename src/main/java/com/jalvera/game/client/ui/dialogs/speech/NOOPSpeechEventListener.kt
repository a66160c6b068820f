/*
 * Speech event listener that only prints each fired event name.
 */
package com.jalvera.game.client.ui.dialogs.speech

internal object NOOPSpeechEventListener : SpeechEventListener {
    override fun event(event: String) {
        println("Event $event fired.")
    }
}
