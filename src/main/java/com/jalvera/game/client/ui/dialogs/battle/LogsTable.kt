/*
 * Implements the battle log panel. Each appended line becomes a wrapped, coloured label stacked in
 * an inner table inside a scroll pane, and the pane jumps to the bottom after each append.
 * updateSize must be called to place the pane in this table at a given size, and it also registers
 * the double-tap listener that invokes onTogglePosition.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.util.FontManager
import com.jalvera.game.client.util.V2UI

class LogsTable : VisTable() {

    private val textAreaTable = VisTable()
    private val pane = V2UI.getScrollPane(textAreaTable)

    var onTogglePosition: (() -> Unit)? = null

    companion object {
        /**
         * A single style is shared by all log labels, with font markup enabled so colour tags
         * inside message text are parsed.
         */
        private val LABEL_STYLE = createLabelStyle()

        private fun createLabelStyle(): Label.LabelStyle {
            return Label.LabelStyle().apply {
                font =
                    FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 14)
                font.data.markupEnabled = true
            }
        }
    }

    init {
        background = V2BattleAtlas.getNinePatchRegion("panel_log")
        textAreaTable.top()
    }

    /**
     * updateSize calls clear(), which in scene2d also removes listeners, so the listener is
     * registered again after each resize.
     */
    private fun addListener() {
        addListener(object : ActorGestureListener() {
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                // Only a double tap toggles the position; single taps are ignored.
                if (count == 2) {
                    onTogglePosition?.invoke()
                }
            }
        })
    }

    fun appendText(message: String, colorCode: String) {
        val label = VisLabel(message, LABEL_STYLE)
        label.setWrap(true)
        label.color = Color.valueOf(colorCode)
        // expandX and fillX let wrapped labels use the full width minus 10 pixels on each side;
        // row() puts each entry on its own line.
        textAreaTable.add(label).expandX().fillX().left().padLeft(10f).padRight(10f).row()
        scrollToBottom()
    }

    fun appendText(messageWithColourCode: Array<String>) {
        // The last element is the colour code when there is more than one element, and only
        // element 0 is shown. For example, ["Hit!", "ff0000"] is red and ["Hit!"] is white.
        val color = if (messageWithColourCode.size > 1) {
            Color.valueOf(messageWithColourCode[messageWithColourCode.size - 1])
        } else {
            Color.WHITE
        }

        val label = VisLabel(messageWithColourCode[0], LABEL_STYLE)
        label.color = color
        label.setWrap(true)
        textAreaTable.add(label).expandX().fillX().left().padLeft(10f).padRight(10f).row()
        scrollToBottom()
    }

    fun space() {
        // An empty cell 10 pixels tall acts as a spacer; unlike appends, it does not scroll.
        textAreaTable.add().height(10f).row()
    }

    private fun scrollToBottom() {
        // Layout runs first so the pane knows the new content height; otherwise scrolling to 100%
        // would use the old maximum.
        pane.layout()
        pane.scrollPercentY = 1f
    }

    fun updateSize(width: Float, height: Float) {
        clear()
        // 32 pixels of height are reserved, so a 200-pixel-tall panel gets a 168-pixel pane.
        add(pane).size(width, height - 32f)

        pane.invalidate()
        pane.layout()
        invalidateHierarchy()
        scrollToBottom()
        addListener()
    }
}
