/*
 * Maps the skill window's action start and end to locking and unlocking the party dialog.
 */
package com.jalvera.game.client.ui.dialogs.party

internal class LevelTableActionStateHandler(private val dialog: PartyPokemonDialog) : ((Boolean) -> Unit) {
    override fun invoke(actionStarted: Boolean) = if (actionStarted) dialog.setNotActionable() else dialog.setActionable()
}
