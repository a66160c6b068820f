/*
 * Wraps a given content table in a movable modal window of fixed 550 by 210 size, with a close
 * button, centered on screen.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils

class LogsTable(val content: VisTable) : PBOWindow() {
    init {
        this.background = UIUtils.getNinePatch("tooltip_blue")
        this.add(content).width(550f).height(210f)
        // Packing first sizes the window to its content before centerWindow runs.
        this.pack()

        this.isMovable = true
        this.isModal = true
        this.closeOnEscape()
        this.centerWindow()
        this.addCloseButton()
        updateToFancyCancelButton()
        padTop(16f)
    }
}
