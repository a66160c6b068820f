package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.jalvera.game.client.entity.pokemon.OurPokemon
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog

/**
 * Opens a yes/no confirmation before a Pokemon is deposited into crew storage.
 */
class CrewStorageTableDepositPokemonListener(
    private val source : Actor,
    private val table: CrewStorageTable,
    private val button : VisImageButton,
    private val pokemon : OurPokemon,
    private val window : PBOWindow
) : ChangeListener() {

    /**
     * Nothing is sent here; the request goes out only if the player confirms in the dialog.
     */
    override fun changed(event: ChangeEvent, actor: Actor) {
        val sourceButton = source as VisImageButton
        if (!table.isUpdateActionRunning()) {
            // The dialog goes on the deposit button's stage, so the button must already be on a
            // stage.
            button.stage.addActor(
                PBOYesNoDialog(
                    CrewStorageTable.localeService["deposit_pokemon"],
                    CrewStorageTable.localeService["deposit_pokemon_text", pokemon.translatedName],
                    CrewStorageTableDepositPokemonYesTask(table, pokemon, window)
                ).fadeIn()
            )
        }
    }
}
