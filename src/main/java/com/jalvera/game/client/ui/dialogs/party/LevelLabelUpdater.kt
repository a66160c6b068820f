/*
 * When invoked, sets the dialog's level label text to the Pokémon's current level.
 */
package com.jalvera.game.client.ui.dialogs.party

internal class LevelLabelUpdater(private val dialog: PartyPokemonDialog) : (() -> Unit) {
    override fun invoke() {
        dialog.currentLevelLabel.setText(dialog.ourPokemon.level.toString())
    }
}
