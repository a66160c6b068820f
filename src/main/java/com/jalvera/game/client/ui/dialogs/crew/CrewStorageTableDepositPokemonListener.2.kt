package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.jalvera.game.client.injector.ClientModule

class CrewStorageTableDepositPokemonListener(
    private val target: Actor, private val table: CrewStorageTable
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        target as VisImageButton
        // Depositing needs more than one party member, so at least one always stays in the party.
        if (!table.isUpdateActionRunning.invoke() && table.ourPlayer.party.size > 1) {
            table.additionalPopupReceiver.invoke(table.createAddPokemonWindow())
        } else if (table.ourPlayer.party.size == 1) {
            ClientModule.getClientNotificationService().showNotification(CrewStorageTable.localeService.get("not_enough_pokemon_in_party"))
        }
    }
}
