/*
 * Shows a popup with a localized description and a live countdown to the end time held in the
 * shared GenericTimedMapDialogData singleton. Its genericTimedMapData must be set before the
 * dialog is constructed, because both the root table's init and its per-frame act dereference it
 * with !!, which throws when it is null. The constructor builds the content table, adds a title
 * with a close button, styles and packs the window, attaches it to the stage and then overrides
 * the packed size. After that, act keeps the timer label current every frame.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.util.TimeUtils
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.toPBOLabel
import org.apache.commons.lang3.mutable.MutableLong

class GenericTimedMapDialog(stage: Stage): PBOWindow() {
    object GenericTimedMapDialogData {
        /**
         * A process-wide mutable holder read by every instance of this dialog; replacing it also
         * changes the countdown of a dialog already on screen, because act reads it again each
         * frame.
         */
        var genericTimedMapData: TimedMapData? = null
    }
    private inner class GenericTimedMapDialogRootTable : VisTable() {
        private val timerLabel: VisLabel
        private val width : Float = 220f
        init {
            // The first text is set here so the label is correct before the first act call; the
            // remaining time is the server end time minus the local clock.
            timerLabel = LocaleService.COMMON.get("time_left", TimeUtils.formatCooldownCompact(GenericTimedMapDialogData.genericTimedMapData!!.endTimeMillisOnServer - System.currentTimeMillis())).getLabel("assets/ui/font/Tauri-Regular.ttf", Color.WHITE, 14)
            val description =
                LocaleService.COMMON.get("generic_timed_map_info").getLabel("assets/ui/font/Tauri-Regular.ttf", Color.WHITE, 14).apply {
                    wrap = true
                    style.font.data.markupEnabled = true
                }
            // The fixed-width container gives the wrapping label a width to wrap against, so the
            // description grows downward instead of widening the dialog.
            val container = Container(description).width(width)
            add(container).width(width).row()
            add().height(10f).row()
            V2UI.add2PixelSeparator(this, false).expandX().fillX()
            add(timerLabel).row()
            add().height(2f).row()
        }
        override fun act(delta: Float) {
            // This is the same end-minus-now calculation as in init, repeated every frame. For
            // example, an end time 90000 ms ahead gives 90000, which is passed to
            // formatCooldownCompact.
            val remainingTime = GenericTimedMapDialogData.genericTimedMapData!!.endTimeMillisOnServer - System.currentTimeMillis()
            // Once the end time has passed, the last shown value is kept
            if (remainingTime >= 0L) {
                timerLabel.setText(LocaleService.COMMON.get("time_left", TimeUtils.formatCooldownCompact(remainingTime)))
            }
            super.act(delta)
        }
    }

    init {
        setBackground(V2UI.getBackgroundForDialogsWithTint())
        val rootTable = GenericTimedMapDialogRootTable()
        add(rootTable).pad(15f)
        padTop(20f)
        val titleTable = addCenteredTitleWithCloseButtonCommon(LocaleService.COMMON.get("generic_timed_map").toPBOLabel(
            "assets/ui/font/toxigenesis.ttf", 18, V2UI.COLOR_HEADER), -10, 25)
        super.updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)
        this.pack()
        stage.addActor(this)
        closeDialogWhenClickedOutside()
        // Size is set after pack and after joining the stage, so these values replace the packed
        // size; 70 is added on top of the two tables' heights.
        height = rootTable.height + titleTable.height + 70F
        // Width is the larger of the title's preferred width and the root width plus 40. For
        // example, a 220 root and a 200 title give 260.
        width = titleTable.prefWidth.coerceAtLeast(rootTable.width + 40)
    }
    data class TimedMapData(
        val mapName: String,
        val totalMillisFromNowTillEnd: MutableLong,
        var endTimeMillisOnServer: Long,
        val featureName: String
    )
}
