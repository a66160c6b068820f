/*
 * Rebuilds the Pokémon ban table from the full Pokémon set when the watched button changes.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class LadderDialogBanDataPokemonChangeListener(val source: Actor, val pokemonButton: TextButton, val dialog: LadderDialog, val allPokemon: Set<String>) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // Only a change into the checked state triggers a rebuild, so unchecking the button leaves
        // the table as it is.
        if (pokemonButton.isChecked) {
            dialog.updatePokemonBanContentTable(allPokemon)
        }
    }
}
