/*
 * A titled VisTable with three red Dosis-Bold labels that start with empty text. Its updateLabels
 * method takes a GLProfiler but has an empty body.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.profiling.GLProfiler
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.ui.dialogs.UIUtils

class DebugTable(val title:String) : VisTable() {

    private val shaderSwitchesLabel: VisLabel = UIUtils.getLabel("", "assets/ui/font/Dosis-Bold.ttf", Color.RED)
    private val drawCallLabels: VisLabel = UIUtils.getLabel("", "assets/ui/font/Dosis-Bold.ttf", Color.RED)
    private val testLabel: VisLabel = UIUtils.getLabel("", "assets/ui/font/Dosis-Bold.ttf", Color.RED)

    fun updateLabels(glProfiler: GLProfiler) {
    }
}
