/*
 * Decides what the equip rod button does. If any bag item's id is among the item ids of some
 * FishingRodType, it opens the rod selection popup beside the button; otherwise it posts the
 * no_fishing_rod chat notification.
 */
package com.jalvera.game.client.ui.dialogs.fishing

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.common.fishing.FishingRodType
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.LocaleService

class EquipRodButtonListener(private val source: Actor,
                             private val dialog: FishingSkillDialog,
                             private val equipRodButton: TextButton) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        source as TextButton
        // The nested search stops at the first match; the inner break leaves only the type loop,
        // so the outer check is needed to stop scanning the bag.
        var hasAnyRod = false
        for (item in dialog.ourPlayer.bag.items) {
            for (rodType in FishingRodType.values()) {
                if (rodType.itemIds.contains(item.id)) {
                    hasAnyRod = true
                    break
                }
            }
            if (hasAnyRod)
                break
        }
        // The popup leaves out the currently equipped rod id, so a bag whose only rod is the
        // equipped one still opens it and shows no_fishing_rod_in_bag.
        if (hasAnyRod)
            dialog.showSelectRodPopup(equipRodButton)
        else
            ClientModule.getClientNotificationService().showChatNotification(LocaleService.COMMON["no_fishing_rod"])
    }
}
