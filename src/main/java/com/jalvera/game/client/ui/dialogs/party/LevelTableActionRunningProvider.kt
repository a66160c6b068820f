/*
 * Lets the skill window ask whether the party dialog is mid-update.
 */
package com.jalvera.game.client.ui.dialogs.party

internal class LevelTableActionRunningProvider(private val dialog: PartyPokemonDialog) : (() -> Boolean) {
    override fun invoke(): Boolean = dialog.updateActionRunning
}
