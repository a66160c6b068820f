/*
 * Removes the skill window, if there is one, when the dialog runs its closing actions.
 */
package com.jalvera.game.client.ui.dialogs.party

internal class LevelTableClosingAction(private val dialog: PartyPokemonDialog) : Runnable {
    override fun run() {
        dialog.skillWindow?.remove()
    }
}
