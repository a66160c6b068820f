/*
 * Opens a withdraw request window for one stored Pokemon when its button is pressed. A full party
 * or a running update blocks it.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.util.positionBasedOnTarget

class CrewStorageTablePokemonWithdrawListener(
    private val source : Actor,
    private val table: CrewStorageTable,
    private val storagePokemon: NetworkProtocol.NetworkMessage.CrewStoragePokemon,
    private val pokemonButton : VisImageButton?
) : ChangeListener() {

    override fun changed(event: ChangeEvent, actor: Actor) {
        val sourceButton = source as VisImageButton
        // Either condition blocks the withdraw.
        if (table.isUpdateActionRunning() || table.ourPlayer.isPartyFull) {
            // Only a full party produces a message. A press while busy with room in the party is
            // silently ignored.
            if (table.ourPlayer.isPartyFull) {
                ClientModule.getClientNotificationService().showNotification(
                    CrewStorageTable.localeService["party_full_for_withdraw"]
                )
            }
        } else {
            // The name is derived from the pokedex number, not from a field in the storage
            // message.
            val translatedName =
                PokemonUIUtils.getTranslatedName(storagePokemon.pokedexNumber)

            // The storage id identifies which stored Pokemon the window will request.
            val popup = table.createWithdrawPokemonRequestWindow(
                translatedName,
                storagePokemon.id
            )
            table.additionalPopupReceiver(popup)
            // pokemonButton is nullable, but this path requires it to be non-null. A null here
            // throws NullPointerException after the popup has already been handed to the receiver.
            popup.positionBasedOnTarget(pokemonButton!!)
        }
    }
}
