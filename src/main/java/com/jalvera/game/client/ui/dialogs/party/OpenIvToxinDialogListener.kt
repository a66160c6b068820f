/*
 * Opens the dialog's IV toxin flow for one stat when the decrease button in the IV popup is
 * clicked, passing the IV button along. It does no updateActionRunning check of its own.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.jalvera.common.data.StatType

class OpenIvToxinDialogListener(
    private val source: Actor,
    private val dialog: PartyPokemonDialog,
    private val statType: StatType,
    private val ivButton: VisImageButton
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        (source as VisImageButton)
        dialog.openUseIVToxinDialog(statType, ivButton)
    }
}
