/*
 * Withdraws one stored Pokémon when no update action is running: it marks an update as running,
 * fades the window out and sends a withdraw request carrying pokemonId over TCP.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.jalvera.game.client.ui.dialogs.PBOWindow

class CrewStorageTableWithdrawPokemonListener(
    private val target: Actor, private val table: CrewStorageTable, private val window: PBOWindow, private val pokemonId: Long
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        target as VisImageButton
        if (!table.isUpdateActionRunning.invoke()) {
            // The flag is set before sending, so further clicks are ignored for as long as it
            // stays set.
            table.setUpdateActionRunningToTrue.invoke()
            window.fadeOut()
            CrewStorageTable.networkService.sendTcp(
                CrewStorageTable.messageFactoryFactory.getCrewStoragePokemonWithdrawRequestMessage(pokemonId)
            )
        }
    }
}
