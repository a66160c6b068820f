/*
 * Attaches an information tooltip to any scene2d actor by delegating to UIUtils, returning the
 * created tooltip.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.scenes.scene2d.Actor
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.widget.PBOTooltip

fun Actor.setTooltip(text: String, wrapText: Boolean = false): PBOTooltip {
    return UIUtils.setInformationToolTip(
        text,
        this,
        wrapText
    )
}
