/*
 * Window that hides the bag dialog on creation and, when closed, shows it again if it is hidden.
 */
package com.jalvera.game.client.ui.dialogs.swarms

import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.bag.BagDialogService

class SwarmSelectRequestDialog(private val bagDialogService: BagDialogService) : PBOWindow() {

    init {
        bagDialogService.hideBagDialog()
        addClosingAction {
            bagDialogService.showBagDialogIfHidden()
        }
    }
}
