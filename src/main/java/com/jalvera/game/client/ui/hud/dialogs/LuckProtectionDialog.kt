/*
 * Shows a popup with two progress bars, ultra rare and legendary, that compare luck protection
 * counters from a server response message with their activation thresholds. The constructor builds
 * the content table, adds a title with a close button, styles and packs the window and attaches it
 * to the stage. It then sets a clamped final size and places the window relative to the target
 * actor. Each bar row is built by getLuckProtectionBar, which shows either a rounded-up percentage
 * or an activated label, depending on whether the counter has reached its threshold.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisProgressBar
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.toPBOLabel
import kotlin.math.ceil

class LuckProtectionDialog(
    stage: Stage,
    private val message: NetworkProtocol.NetworkMessage.CurrentLuckProtectionDataResponseMessage,
    private val positionTarget: Actor
) : PBOWindow() {
    companion object {
        /**
         * A single progress bar style, shared by every bar in every instance of this dialog.
         */
        private val barStyle = V2UI.DEFAULT_SQUARE_PROGRESS_BAR_STYLE
    }

    init {
        // --- 1. Setup Window ---
        setBackground(V2UI.getBackgroundForDialogsWithTint())

        // --- 2. The Menu Table ---
        val rootTable = createLuckProtectionContent()

        // --- 3. Layout Assembly ---
        add(rootTable).pad(12f).expandY().top()

        padTop(16f)
        val titleTable = addCenteredTitleWithCloseButtonCommon(
            LocaleService.COMMON.get("luck_protection").toPBOLabel(
                "assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE
            ), -8, 20
        )
        super.updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)

        // --- 4. Final Setup ---
        pack()
        stage.addActor(this)
        closeDialogWhenClickedOutside()
        // Width is the larger of the title width and the content width plus 30, then clamped to
        // the range 320 to 400. For example, a title of 200 and content of 310 give 340, which is
        // kept. Content of 250 gives 280, which is raised to 320.
        val finalWidth =
            titleTable.prefWidth.coerceAtLeast(rootTable.prefWidth + 30f).coerceAtMost(400f)
                .coerceAtLeast(320f)
        // The height is recomputed from preferred heights rather than taken from pack, with 30
        // added for padding.
        val finalHeight = rootTable.prefHeight + titleTable.prefHeight + 30f
        setSize(finalWidth, finalHeight)
        // Positioning runs after setSize, so it works with the final dimensions rather than the
        // packed ones.
        positionBasedOnTarget(this, positionTarget)
    }

    /**
     * Creates the main content table containing all the pity bar UI elements.
     */
    private fun createLuckProtectionContent(): VisTable {
        return VisTable().apply {
            // These defaults give every cell in the content table, including both bar rows, 4
            // pixels of padding.
            defaults().pad(4f)
            padTop(12f)
            // --- Top Info Section ---
            val infoLabel = LocaleService.COMMON.get("luck_protection_info").getLabel(
                "assets/ui/font/Tauri-Regular.ttf", DialogColors.INFO, 12
            ).apply {
                wrap = true
                setAlignment(Align.center)
            }
            // The fixed width of 300 lets the wrapped info text break into lines instead of
            // stretching the table.
            add(infoLabel).width(300f).center().row()

            // --- Ultra Rare Protection Bar ---
            val urBarData = getLuckProtectionBar(
                message.ultraRareProtectionCounter,
                message.ultraRareProtectionActivatesAt,
                "ur_protection"
            )
            add(urBarData).fillX().padBottom(8f).row()

            // --- Legendary Protection Bar ---
            val legendaryBarData = getLuckProtectionBar(
                message.legendaryProtectionCounter,
                message.legendaryProtectionCounterActivatesAt,
                "legend_protection"
            )
            add(legendaryBarData).fillX().padBottom(12f).row()
        }
    }

    private fun getLuckProtectionBar(
        value: Long,
        max: Long,
        name: String
    ): VisTable {
        // The bar spans 0 to max in steps of 1. A libGDX progress bar clamps the value to that
        // range, so counters above max show as a full bar.
        val pityBar = VisProgressBar(
            0f,
            max.toFloat(),
            1f,
            false,
            barStyle
        ).apply {
            setValue(value.toFloat())
        }

        return VisTable().apply {
            add(
                LocaleService.COMMON.get(name)
                    .getLabel("assets/ui/font/Tauri-Regular.ttf", DialogColors.HEADER, 13)
            ).left().padRight(10f)
            add(pityBar).width(105f) // Fixed width

            // Once the counter reaches or passes the threshold, the activated label replaces the
            // percentage. This includes a max of zero with any non-negative counter, which never
            // reaches the division below.
            if (value >= max) {
                add(
                    LocaleService.COMMON.get("activated")
                        .getLabel("assets/ui/font/Tauri-Regular.ttf", DialogColors.ACTIVATED, 12)
                        .apply {
                            setAlignment(Align.center) // Center align the text within its table cell
                        }
                ).width(70f)
            } else {
                // The percentage is rounded up. For example, 7 of 20 gives exactly 35, shown as
                // "35 %", while 1 of 3 gives 33.33, shown as "34 %". A counter just below max can
                // therefore show 100 %.
                add(
                    ceil(value.toFloat() / max * 100.0).toInt().toString().plus(" ")
                        .plus("%").getLabel("assets/ui/font/Tauri-Regular.ttf", DialogColors.VALUE, 12)
                        .apply {
                            setAlignment(Align.center) // Center align the text within its table cell
                        }
                ).width(70f)
            }
        }
    }
}
