/*
 * Builds a VisTable that describes one move in a single centered column: the translated name as a
 * header, a row of type and category icons, a stats row, and an optional wrapped description.
 * getMoveDataTableV2 is the entry point, and it calls getTypeRow for the icon row. Each call
 * creates fresh widgets, so the result can be placed in any layout. Captions come from the COMMON
 * locale service, and toPBOLabel turns every string into a label.
 */
package com.jalvera.game.client.ui.dialogs

import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.assets.data.MoveListDataWrapper
import com.jalvera.game.client.util.toPBOLabel
import java.util.Locale

object MoveUIUtilsV2 {
    private val localeService = LocaleService.COMMON

    /**
     * Create a reusable VisTable containing move information (power/accuracy/pp, description and types)
     * @param moveData The move data to display
     * @param width Width of the table for text wrapping
     * @return VisTable with move information
     */
    fun getMoveDataTableV2(moveData: MoveListDataWrapper.MoveData?, width: Float): VisTable {
        val table = VisTable()

        // A null move yields a table holding only a centered placeholder caption. It returns
        // early, so no move field is read.
        if (moveData == null) {
            table.add(localeService.get("no_move_data").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                14,
                DialogColors.TEXT_SECONDARY
            )).center()
            return table
        }

        // Move name as header
        table.add(moveData.translatedName.toPBOLabel(
            "assets/ui/font/toxigenesis.ttf",
            14,
            DialogColors.HEADER
        ).apply { setAlignment(Align.center) }).center().padBottom(8f).row()

        // Get Type Icons Row
        val typeRow = getTypeRow(moveData)
        // Calling row() after each section stacks the header, icons, stats and description
        // vertically.
        table.add(typeRow).center().padBottom(8f).row()

        // Stats row (power/accuracy/PP)
        val statsTable = VisTable()

        // Power and accuracy are shown only when they are above zero, so a move with power 0 gets
        // no power section. PP is always shown.
        if (moveData.power > 0) {
            val powerSection = VisTable()
            powerSection.add(localeService.get("move_power").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                12,
                DialogColors.TEXT_SECONDARY
            )).padRight(4f)
            powerSection.add(moveData.power.toString().toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                12,
                DialogColors.VALUE
            ))
            // The 12f right pad separates this section from whichever section follows it in the
            // stats row.
            statsTable.add(powerSection).padRight(12f)
        }

        if (moveData.accuracy > 0) {
            val accuracySection = VisTable()
            accuracySection.add(localeService.get("move_accuracy").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                12,
                DialogColors.TEXT_SECONDARY
            )).padRight(4f)
            // Accuracy is printed as its raw number followed by a percent sign, so 85 becomes
            // "85%".
            accuracySection.add("${moveData.accuracy}%".toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                12,
                DialogColors.VALUE
            ))
            statsTable.add(accuracySection).padRight(12f)
        }

        val ppSection = VisTable()
        ppSection.add(localeService.get("move_pp").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.TEXT_SECONDARY
        )).padRight(4f)
        ppSection.add(moveData.pp.toString().toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.INFO
        ))
        statsTable.add(ppSection)

        table.add(statsTable).center().padBottom(8f).row()

        // Description
        val description = moveData.description
        // A description that is null, empty or only whitespace adds no row.
        if (!description.isNullOrBlank()) {
            val descLabel = description.toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                14,
                DialogColors.TEXT_PRIMARY
            ).apply {
                setWrap(true)
                setAlignment(Align.center)
            }
            // Wrapping needs an explicit cell width. Taking 16f off the given width means width
            // 300 wraps the text at 284.
            table.add(descLabel).width(width - 16f).center().padTop(4f).row()
        }

        return table
    }

    private fun getTypeRow(moveData: MoveListDataWrapper.MoveData) : VisTable {
        val root = VisTable()

        // Add main type
        val mainTypeName = moveData.type.name.lowercase(Locale.ENGLISH).plus("_large")
        // The icon region name comes from the enum name, lowercased in the English locale so
        // casing does not depend on the device locale, plus a suffix. A type named FIRE would look
        // up "fire_large".
        root.add(VisImage(UIUtils.getTextureRegion(mainTypeName)))
        // An empty 8f-wide cell spaces the type icon from the category icon.
        root.add().width(8f)

        // Add category
        val moveCategory = moveData.moveTypeSecondary.name.lowercase(Locale.ENGLISH).plus("_move_icon")
        // The category icon follows the same naming rule with the "_move_icon" suffix.
        root.add(VisImage(UIUtils.getTextureRegion(moveCategory)))

        return root
    }
}
