/*
 * Handles the module popup's apply button: it blocks the dialog from closing, sends a module apply
 * request over TCP with the selected module's item id, and fades the popup out.
 */
package com.jalvera.game.client.ui.dialogs.fishing

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.fishing.FishingSkillDialog.ModuleData

class ConfirmModuleSelectionListener(private val source: Actor, private val dialog: FishingSkillDialog,
                                     private val moduleSelector: SelectBox<*>, private val window: PBOWindow)
    : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        source as TextButton
        dialog.setCanClose(false)
        // The selected entry must be a ModuleData or the cast throws; only its itemId goes into
        // the request.
        FishingSkillDialog.networkService.sendTcp(FishingSkillDialog.messageFactory.getFishingModuleApplyRequestMessage((moduleSelector.selected as ModuleData).itemId))
        window.fadeOut()
    }
}
