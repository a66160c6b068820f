/*
 * Builds a popup window listing experience boosts. The constructor builds the content table, title
 * and close button, packs the window and adds it to the given stage. It then overrides the packed
 * size with clamped dimensions and places the window relative to a target actor. The content shows
 * the total boost on top, followed by either an empty-state message or a scroll pane with one row
 * per map entry showing boost percent, user name and formatted end time. All text is built once
 * during construction from the values at that moment.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.toPBOLabel
import org.apache.commons.lang3.mutable.MutableDouble
import java.util.TreeMap

/**
 * Rows follow the map's ascending Long key order. totalBoost is read only once, when its label
 * text is built, so later changes to it do not update the label.
 */
class ExperienceBoostDialog(
    stage: Stage,
    private val totalBoost: MutableDouble,
    private val allExpBoosts: TreeMap<Long, NetworkProtocol.NetworkMessage.ServerGlobalExpBoostData>,
    private val positionTarget: Actor,
) : PBOWindow() {
    init {
        // Set style and background
        this.background = V2UI.getBackgroundForDialogsWithTint()

        // Create content
        val content = createExperienceBoostContent()
        this.add(content).pad(12f).expandY().top()
        this.padTop(16f)

        // Add title and close button
        val titleTable = addCenteredTitleWithCloseButtonCommon(
            LocaleService.COMMON.get("in_progress_exp_boost").toPBOLabel(font = "assets/ui/font/toxigenesis.ttf", size = 16, color = DialogColors.TITLE),
            -8,
            20,
        )
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)

        // Pack to adjust size to content
        this.pack()

        // Show the window
        stage.addActor(this)

        // Close when clicked outside
        closeDialogWhenClickedOutside()

        // Width is the larger of the title's preferred width and the content's preferred width
        // plus 30, clamped to 350..450. For example, content 340 and title 200 give 370, while
        // content 500 gives 530, which is capped to 450.
        val width = titleTable.prefWidth.coerceAtLeast(content.prefWidth + 30f).coerceAtMost(450f).coerceAtLeast(350f)
        // Height is content plus title plus 30, clamped to 150..400; for example, content 260 and
        // title 40 give 330.
        val height = (content.prefHeight + titleTable.prefHeight + 30f).coerceAtMost(400f).coerceAtLeast(150f)
        // Replaces the size computed by pack above, so these bounds take precedence over the
        // content's own preferred size.
        setSize(width, height)
        // Placement runs last, after the final clamped size has been set.
        positionBasedOnTarget(this, positionTarget)
    }

    private fun createExperienceBoostContent(): VisTable {
        val contentTable = VisTable().apply {
            defaults().pad(4f)
            padTop(12f)
        }
        val boostLabel =
            LocaleService.COMMON.get("total_exp_boost", totalBoost).getLabel(font = "assets/ui/font/Tauri-Regular.ttf", color = DialogColors.INFO, size = 14)
        boostLabel.setAlignment(Align.center)
        contentTable.add(Container(boostLabel)).padBottom(8f).row()

        // With an empty map the method returns early with only the total and this message,
        // skipping the separator and scroll pane.
        if (allExpBoosts.isEmpty()) {
            val noBoostLabel =
                "No active experience boosts".getLabel(font = "assets/ui/font/Tauri-Regular.ttf", color = DialogColors.EMPTY_STATE, size = 12)
            noBoostLabel.setAlignment(Align.center)
            contentTable.add(noBoostLabel).center().padTop(8f).padBottom(8f)
            return contentTable
        }

        // Add top separator
        V2UI.add2PixelSeparator(contentTable, false).fillX().padBottom(8f).row()

        // A vertical flow group, so the header and each data row stack top to bottom; it becomes
        // the scroll pane's content.
        val dataTable = FlowGroup(true)
        // Create header row
        val headerTable = VisTable().apply {
            // Three 100-wide columns plus two 8-wide spacers total 316, which fits inside the
            // 320-wide scroll pane. Data rows repeat these widths so their columns line up under
            // the headers.
            val entryWidth = 100f

            // Entry headers
            add(
                LocaleService.COMMON.get("boost_percent").getLabel(font = "assets/ui/font/Tauri-Regular.ttf", color = DialogColors.HEADER, size = 12).apply {
                    setAlignment(Align.center)
                },
            ).width(entryWidth)
            add().width(8f)
            add(LocaleService.COMMON.get("used_by").getLabel(font = "assets/ui/font/Tauri-Regular.ttf", color = DialogColors.HEADER, size = 12).apply {
                setAlignment(Align.center)
            }).width(entryWidth)
            add().width(8f)
            add(LocaleService.COMMON.get("ends_at").getLabel(font = "assets/ui/font/Tauri-Regular.ttf", color = DialogColors.HEADER, size = 12).apply {
                setAlignment(Align.center)
            }).width(entryWidth)
        }
        dataTable.addActor(headerTable)

        allExpBoosts.forEach { expData ->
            val row =
                VisTable().apply {
                    val entryWidth = 100f

                    // Shows the boost value as string interpolation prints it, followed by " %".
                    // Ellipsis cuts any text wider than the 100-wide cell.
                    add(
                        ("${expData.value.boost} %").getLabel(font = "assets/ui/font/Tauri-Regular.ttf", color = DialogColors.VALUE, size = 11).apply {
                            setAlignment(Align.center)
                            setEllipsis(true)
                        },
                    ).width(entryWidth)
                    add().width(8f)
                    add(expData.value.username.getLabel(font = "assets/ui/font/Tauri-Regular.ttf", color = DialogColors.USER_NAME, size = 11).apply {
                        setAlignment(Align.center)
                        setEllipsis(true)
                    }).width(entryWidth)
                    add().width(8f)
                    // End time is endTimeMillis formatted by DateTimeProvider into client time.
                    add(DateTimeProvider.formatToClientTime(expData.value.endTimeMillis).getLabel(font = "assets/ui/font/Tauri-Regular.ttf", color = DialogColors.TEXT_PRIMARY, size = 11).apply {
                        setAlignment(Align.center)
                        setEllipsis(true)
                    }).width(entryWidth)
                }

            dataTable.addActor(row)
        }
        val scrollPane = UIUtils.getBasicScrollPane(dataTable).apply {
            setOverscroll(false, false)
            setFadeScrollBars(false)
            // Horizontal scrolling is off and vertical is on, so overflowing rows scroll up and
            // down. Overscroll is disabled and the scroll bars stay visible.
            setScrollingDisabled(true, false)
        }
        // Fixed 320 by 200 viewport, so extra rows scroll instead of growing the window.
        contentTable.add(scrollPane).width(320f)
            .height(200f)
            .padLeft(8f)
            .padRight(8f).row()

        return contentTable
    }

    companion object
}
