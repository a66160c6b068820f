/*
 * Opens the Pokémon skill window from the level table when the dialog is idle. It wires the window
 * to the dialog through small callback objects and registers the window's removal for when the
 * dialog closes.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

internal class LevelTableChangeListener(private val target: Actor,
                                        private val dialog: PartyPokemonDialog) : ChangeListener() {

    override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
        if (!dialog.updateActionRunning) {
            // Any earlier skill window is dropped first, so repeated clicks leave only one on the
            // stage.
            dialog.skillWindow?.remove()
            dialog.skillWindow = PokemonSkillWindow(
                    target.stage,
                    dialog.ourPokemon,
                    dialog.skillTreeMetadata,
                    dialog.skillPointsResetMetadata,
                    LevelTableActionRunningProvider(dialog),
                    LevelTableActionStateHandler(dialog),
                    LevelLabelUpdater(dialog),
                    LevelTableNoOpAction
            )
            // Focus goes to the new window so that it receives key input.
            target.stage.setKeyboardFocus(dialog.skillWindow)
            dialog.addClosingAction(LevelTableClosingAction(dialog))
        }
    }
}
