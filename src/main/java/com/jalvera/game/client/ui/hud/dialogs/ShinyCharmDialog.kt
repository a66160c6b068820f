/*
 * Builds and shows a popup with the details of an active boost buff. The constructor builds a
 * content table from the boost value, the optional applier name and the end time. It wraps that
 * table in a styled window with a centered title and close button, sizes the window, and adds it
 * to the given stage. The expiry color is computed once at construction, so it does not change
 * while the dialog stays open.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.scenes.scene2d.Stage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

/**
 * Dialog showing the details of an active Shiny Charm buff.
 */
internal class ShinyCharmDialog(
    stage: Stage,
    private val boost: Double,
    private val endTimeMillis: Long,
    private val appliedBy: String? = null,
) : PBOWindow() {
    init {
        // Content is built first because the window's final size is derived from its preferred
        // size.
        val contentTable = createContent()

        background = V2UI.getBackgroundForDialogsWithTint()
        add(contentTable)
            .pad(16f)

        padTop(12f)

        val labelReputationBuffDetail =
            LocaleService.COMMON.get("shiny_charm").toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, V2UI.COLOR_HEADER)
        addCenteredTitleWithCloseButtonCommon(labelReputationBuffDetail, -8, 22)
        updateCloseButtonStyle(V2UI.closeButtonStyle())

        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)
        closeDialogWhenClickedOutside()

        pack()
        // The width is the largest of three values: the title width, the content width plus 40,
        // and 300. For example, a title of 250 and content of 300 give 340.
        val finalWidth = titleTable.prefWidth.coerceAtLeast(contentTable.prefWidth + 40f).coerceAtLeast(
            300f
        )
        // The height is the content and title heights plus a fixed 24 extra.
        val finalHeight = (contentTable.prefHeight + titleTable.prefHeight + 24f)
        setSize(finalWidth, finalHeight)

        // The dialog adds itself to the stage, so callers only construct it.
        stage.addActor(this)
    }

    private fun createContent() : VisTable =
        VisTable().apply {
            top()

            // Boost info
            add(VisTable().apply {
                // Applied by
                if (appliedBy != null) {
                    // This row appears only when an applier is known; otherwise the boost line
                    // comes first.
                    add(
                        LocaleService.COMMON.get("applied_by", appliedBy).toPBOLabel(
                            "assets/ui/font/Tauri-Regular.ttf",
                            12,
                            DialogColors.TEXT_SECONDARY
                        )
                    )
                        .left()
                        .padBottom(8f)
                        .row()
                }

                // "%.0f" rounds to a whole number, so 25.4 shows as "25".
                add(
                    LocaleService.COMMON
                        .get("boost_amount", String.format("%.0f", boost))
                        .toPBOLabel(
                            "assets/ui/font/toxigenesis.ttf",
                            14,
                            DialogColors.VALUE
                        )
                )
                    .center()
                    .padBottom(8f)
                    .row()

                val endTime = DateTimeProvider.fromMillis(endTimeMillis)
                val durationLeft = DateTimeProvider.getDurationLeftFromNow(endTime)
                // Whole minutes remaining pick the color: under 10 is danger, 10 to 29 is warning,
                // and anything else is green. For example, 9 min 59 s counts as 9, giving danger.
                val totalMinutes = durationLeft.standardMinutes
                val timeColor = when {
                    totalMinutes < 10 -> DialogColors.COLOR_DANGER
                    totalMinutes < 30 -> DialogColors.WARNING
                    else -> DialogColors.INFO_GREEN
                }
                // The label shows the formatted end time, not the remaining duration.
                add(LocaleService.COMMON.get(
                        "expires_in",
                        DateTimeProvider.formatToClientTime(endTimeMillis))
                    .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, timeColor)
                )
                    .center()
                    .padBottom(4f)
                    .row()
                // Wrapping plus a fixed 280 width keeps long descriptions inside the 300-wide
                // table.
                add(LocaleService.COMMON.get("shiny_charm_description").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_SECONDARY).apply { wrap = true })
                    .width(280f)
                    .center()
                    .row()
            }).width(300f)
        }
}
