/*
 * Defines a VisTable subclass that creates three labels with empty text in the same bold font, two
 * in cyan and one in yellow.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.graphics.Color
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.ui.dialogs.UIUtils

class TextureStatsTable : VisTable() {
    private val totalTexturesLabel = UIUtils.getLabel("", "assets/ui/font/Dosis-Bold.ttf", Color.CYAN)
    private val paperdollTexturesLabel = UIUtils.getLabel("", "assets/ui/font/Dosis-Bold.ttf", Color.CYAN)
    private val highRefCountLabel = UIUtils.getLabel("", "assets/ui/font/Dosis-Bold.ttf", Color.YELLOW)

    fun updateStats() {
    }

}
