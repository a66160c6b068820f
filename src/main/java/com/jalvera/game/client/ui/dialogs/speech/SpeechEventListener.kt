/*
 * Callback contract that receives named speech events as plain strings.
 */
package com.jalvera.game.client.ui.dialogs.speech

internal interface SpeechEventListener {

	fun event(event: String)

}
