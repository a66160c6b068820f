/*
 * Builds and shows a popup for an active Event Charm: the boost amount, who applied it, when it
 * ends, and a short description. All the work happens in the constructor. It builds the content,
 * adds a title bar with a close button, styles the window, lays it out, sizes it from the laid-out
 * parts, and adds itself to the stage. The expiry colour is chosen once, at construction, from the
 * minutes left until endTimeMillis, and it does not refresh while the dialog stays open.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.scenes.scene2d.Stage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

/**
 * Dialog showing active Event Charm status.
 * Displays the boost amount and expiry time.
 */
class EventCharmDialog(
        stage: Stage,
        private val boost: Double,
        private val endTimeMillis: Long,
        private val appliedBy: String? = null
) : PBOWindow() {

    init {
        // Content is built first and kept in a local variable, because its preferred size is read
        // again after pack() to work out the final window size.
        val contentTable = createContent()
        background = V2UI.getBackgroundForDialogsWithTint()
        add(contentTable).pad(16f)
        padTop(12f)
        addCenteredTitleWithCloseButtonCommon(
                LocaleService.COMMON.get("event_charm")
                        .toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, V2UI.COLOR_HEADER),
                -8,
                22
        )
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)
        // The dialog can be dismissed by clicking outside it as well as with the close button.
        closeDialogWhenClickedOutside()
        // pack() lays out the title and content tables, so their prefWidth and prefHeight are up
        // to date before the size below is worked out.
        pack()
        // The width is the largest of the title width, the content width plus 40, and 300; for
        // example, a title of 220 and content of 324 give max(220, 364, 300) = 364.
        val finalWidth =
                titleTable.prefWidth.coerceAtLeast(contentTable.prefWidth + 40f)
                        .coerceAtLeast(300f)
        // The height is the content plus the title plus a fixed 24 of extra space, and it replaces
        // the height that pack() set.
        val finalHeight = contentTable.prefHeight + titleTable.prefHeight + 24f
        setSize(finalWidth, finalHeight)
        // Adding itself to the stage is the last step, so the dialog appears already sized;
        // callers only construct it and must not add it again.
        stage.addActor(this)
    }

    /**
     * The outer table is top-aligned and holds a single card, a nested table with a nine-patch
     * background, in a cell fixed at 300 wide.
     */
    private fun createContent(): VisTable =
            VisTable().apply {
                top()
                add(
                                VisTable().apply {
                                    // Card style background
                                    background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
                                    pad(12f)

                                    // Applied by (if provided)
                                    if (appliedBy != null) {
                                        add(
                                                        LocaleService.COMMON.get("applied_by", appliedBy)
                                                                .toPBOLabel(
                                                                        "assets/ui/font/Tauri-Regular.ttf",
                                                                        12,
                                                                        DialogColors.TEXT_SECONDARY
                                                                )
                                                )
                                                .left()
                                                .padBottom(8f)
                                        row()
                                    }

                                    // "%.0f" rounds the boost to a whole number with half-up
                                    // rounding in the default locale, so 12.6 shows as "13" and
                                    // 2.5 shows as "3".
                                    add(
                                                    LocaleService.COMMON.get(
                                                                    "boost_amount",
                                                                    String.format("%.0f", boost)
                                                            )
                                                            .toPBOLabel(
                                                                    "assets/ui/font/toxigenesis.ttf",
                                                                    16,
                                                                    DialogColors.VALUE
                                                            )
                                            )
                                            .center()
                                            .padBottom(8f)
                                    row()

                                    // Time remaining with color coding
                                    val endTime = DateTimeProvider.fromMillis(endTimeMillis)
                                    val remaining = DateTimeProvider.getDurationLeftFromNow(endTime)
                                    // Minutes left are counted from the current time when the
                                    // dialog is built; an already-expired charm gives zero or
                                    // negative minutes and so falls into the danger colour.
                                    val remainingMinutes = remaining.standardMinutes

                                    // The thresholds are checked in order: under 10 minutes is
                                    // danger, 10 to 29 is warning, and 30 or more is green; for
                                    // example, 9 gives danger, 25 gives warning and 30 gives
                                    // green.
                                    val timeColor =
                                            when {
                                                remainingMinutes < 10 -> DialogColors.COLOR_DANGER
                                                remainingMinutes < 30 -> DialogColors.WARNING
                                                else -> DialogColors.INFO_GREEN
                                            }

                                    // The label text is the end time formatted for the client; the
                                    // remaining duration affects only the label colour.
                                    add(
                                                    LocaleService.COMMON.get(
                                                                    "expires_in",
                                                                    DateTimeProvider.formatToClientTime(
                                                                            endTimeMillis
                                                                    )
                                                            )
                                                            .toPBOLabel(
                                                                    "assets/ui/font/Tauri-Regular.ttf",
                                                                    14,
                                                                    timeColor
                                                            )
                                            )
                                            .center()
                                            .padBottom(4f)
                                    row()

                                    // Description
                                    add(
                                                    LocaleService.COMMON.get("event_charm_description")
                                                            .toPBOLabel(
                                                                    "assets/ui/font/Tauri-Regular.ttf",
                                                                    12,
                                                                    DialogColors.TEXT_SECONDARY
                                                            )
                                                            .apply {
                                                                // Wrapping together with the fixed 280 cell width
                                                                // breaks a long description over several lines
                                                                // instead of widening the card.
                                                                setWrap(true)
                                                            }
                                            )
                                            .width(280f)
                                            .center()
                                    row()
                                })
                        .width(300f)
            }
}
