/*
 * Handles the two stages of a Pokemon deposit. The party check opens the window for picking a
 * party Pokemon. Once a Pokemon is picked, a yes/no dialog opens whose yes task performs the
 * deposit.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.jalvera.game.client.entity.pokemon.OurPokemon
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog

/**
 * Opens a yes/no confirmation before a Pokemon is deposited into crew storage.
 * Built with only (target, table) it is the listener of the deposit button itself, which opens
 * the window to pick the party Pokemon.
 */
class CrewStorageTableDepositPokemonListener(
    private val source : Actor,
    private val table: CrewStorageTable,
    private val button : VisImageButton?,
    private val pokemon : OurPokemon?,
    private val window : PBOWindow?
) : ChangeListener() {

    /**
     * Leaves button, pokemon and window null, which routes changed() into the party-check branch.
     */
    constructor(target: Actor, table: CrewStorageTable) : this(target, table, null, null, null)

    override fun changed(event: ChangeEvent, actor: Actor) {
        // This branch runs if any one of the three is null, not only for the two-argument
        // constructor.
        if (button == null || pokemon == null || window == null) {
            // The cast's result is discarded. It only enforces that the source is a
            // VisImageButton.
            source as VisImageButton
            // A party size above 1 keeps at least one Pokemon in the party. For example, size 2
            // opens the picker, while size 2 with the flag set does nothing.
            if (!table.isUpdateActionRunning.invoke() && table.ourPlayer.party.size > 1) {
                table.additionalPopupReceiver.invoke(table.createAddPokemonWindow())
            } else if (table.ourPlayer.party.size == 1) {
                ClientModule.getClientNotificationService().showNotification(CrewStorageTable.localeService.get("not_enough_pokemon_in_party"))
            }
            return
        }
        val sourceButton = source as VisImageButton
        // The dialog is added to the picked Pokemon button's stage. If the flag is set, no dialog
        // appears.
        if (!table.isUpdateActionRunning()) {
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
