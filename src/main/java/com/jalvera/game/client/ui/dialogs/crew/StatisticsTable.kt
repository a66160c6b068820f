/*
 * Builds a panel on the crew statistics box background: a localized heading row above a second row
 * holding the table from createStatisticsDataTable, which returns a new table with no cells. Each
 * row expands vertically and keeps its content at the top.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.UIUtils

class StatisticsTable : VisTable() {

    companion object {
        private val localeService = LocaleService.of("crew_manager")
    }

    init {
        this.background = CrewDialog.getRegion("crew_statistics_box")
        val announcementLabelTable = createStatisticsLabelTable()
        val statisticsDataTable = createStatisticsDataTable()
        this.add(announcementLabelTable).expandY().top().row()
        this.add(statisticsDataTable).expandY().top()
    }

    private fun createStatisticsDataTable(): VisTable {
        val table = VisTable()

        return table
    }

    private fun createStatisticsLabelTable(): VisTable {
        val root = VisTable()

        // The text comes from the crew_manager locale bundle under the key "statistics"; top
        // alignment keeps it at the top of its cell when the row grows.
        val announcementLabel: VisLabel = UIUtils.getLabel(
            localeService["statistics"],
            "assets/ui/font/tc_fonts/tc_default_medium.ttf",
            UIUtils.PBO_BLUE
        )
        announcementLabel.setAlignment(Align.top)

        root.add(announcementLabel).expandY().top()

        return root
    }
}
