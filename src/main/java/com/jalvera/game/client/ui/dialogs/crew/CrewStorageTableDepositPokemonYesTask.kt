/*
 * Performs the deposit once the yes/no dialog is confirmed. It sends the chosen Pokemon's database
 * id to the server and fades out the picker window.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.jalvera.game.client.entity.pokemon.OurPokemon
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog

class CrewStorageTableDepositPokemonYesTask(
    private val table: CrewStorageTable,
    private val pokemon: OurPokemon,
    private val depositPokemonWindow: PBOWindow
) : PBOYesNoDialog.OnlyYesTask {
    override fun yes() {
        // The update flag is not checked here. The listener checked it before opening the dialog,
        // and it is set again before the send.
        table.setUpdateActionRunningToTrue()
        CrewStorageTable.networkService.sendTcp(
            CrewStorageTable.messageFactoryFactory.getCrewPokemonStorageRequestMessage(
                pokemon.databaseId
            )
        )
        depositPokemonWindow.fadeOut()
    }
}
