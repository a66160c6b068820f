/*
 * Confirms an IV potion use: it blocks further dialog actions, sends the request for the dialog's
 * Pokémon over TCP, then fades out and clears the confirmation table.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.common.data.StatType

class IvPotionConfirmListener(private val dialog: PartyPokemonDialog, private val statType: StatType) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        dialog.setNotActionable()
        // The stat is sent as its StatType ordinal, so reordering that enum changes the request.
        PartyPokemonDialog.networkService.sendTcp(PartyPokemonDialog.messageFactory.getIVPotionUseRequestMessage(dialog.ourPokemon.databaseId, statType.ordinal, 1373))
        dialog.confirmTable?.fadeOut()
        dialog.confirmTable = null
    }
}
