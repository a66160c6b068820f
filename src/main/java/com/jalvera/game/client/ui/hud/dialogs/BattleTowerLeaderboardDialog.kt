/*
 * Builds a popup that shows battle tower streak records from a server response message: the global
 * best streaks with the names of their holders, then the player's own streaks. The init block lays
 * out the content table, adds a localized title with a close button, styles the window, adds it to
 * the given stage and sets it to close when a click lands outside it. The content is made by
 * helper methods that each return a small table: one for a section header, one for a label and a
 * number, and one for a label and a list of names. All label text comes from LocaleService.COMMON
 * keys, and values are colored by whether they belong to the player.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleTowerLeaderboardUIRequestResponseMessage
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.toPBOLabel

class BattleTowerLeaderboardDialog(
    stage: Stage,
    message: BattleTowerLeaderboardUIRequestResponseMessage
) : PBOWindow() {
    companion object {
        private val TITLE_COLOR = V2UI.COLOR_HEADER
        private val CATEGORY_COLOR = Color(0.95f, 0.95f, 0.95f, 1f)
        private val LABEL_COLOR = Color(0.7f, 0.8f, 0.9f, 1f)
        private val VALUE_COLOR = Color(1f, 0.85f, 0.4f, 1f)
        /**
         * Green for the player's own numbers, so they stand apart from the gold used for global
         * records.
         */
        private val PLAYER_VALUE_COLOR = Color(0.4f, 0.9f, 0.6f, 1f)
        private val SEPARATOR_COLOR = Color(0.3f, 0.3f, 0.4f, 0.6f)
    }

    init {
        setBackground(V2UI.getBackgroundForDialogsWithTint())

        val content = createBattleTowerLeaderboardTable(message)
        add(content).pad(15f)
        padTop(20f)

        val title = LocaleService.COMMON.get("battle_tower_leaderboard").toPBOLabel("assets/ui/font/toxigenesis.ttf", 18, TITLE_COLOR)
        val titleTable = addCenteredTitleWithCloseButtonCommon(title, -10, 25)
        updateCloseButtonStyle(V2UI.closeButtonStyle())

        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()

        // This pack lays out the child tables, which gives content and titleTable the real sizes
        // that the code below reads.
        pack()

        stage.addActor(this)

        closeDialogWhenClickedOutside()
        // Size is taken from the content plus the title and padding. Example: content 470 wide and
        // a title with a preferred width of 300 give a width of 510.
        height = content.height + titleTable.height + 60f
        width = titleTable.prefWidth.coerceAtLeast(content.width + 40f)
        pack()
    }

    /**
     * There are two sections with a separator between them: global records (all-time and today
     * streaks, each followed by the names that hold it) and the player's current, today and
     * all-time streaks. Numbers are shown with toString and are not formatted.
     */
    private fun createBattleTowerLeaderboardTable(data: BattleTowerLeaderboardUIRequestResponseMessage): VisTable {
        val table = VisTable().apply {
            defaults().pad(5f)
        }

        // Global Leaderboard Section
        table.add(createSectionHeader("global_records")).padBottom(8f).row()

        val globalTable = VisTable().apply { defaults().padLeft(10f).padRight(10f) }
        globalTable.add(getRow("all_time_streak", data.allTimeHighestStreak.toString())).row()
        globalTable.add(getPlayerListRow("all_time_users", data.allTimeHighestStreakerNamesList)).padBottom(5f).row()
        globalTable.add(getRow("today_streak", data.todayHighestStreak.toString())).row()
        globalTable.add(getPlayerListRow("today_streak_names", data.todayHighestStreakerNamesList)).row()
        table.add(globalTable).fillX().padBottom(15f).row()

        // Separator
        V2UI.add2PixelSeparator(table, false).padTop(5f).padBottom(5f).fillX().row()

        // Player Stats Section
        table.add(createSectionHeader("your_records")).padBottom(8f).row()

        val playerTable = VisTable().apply {
            defaults().padLeft(10f).padRight(10f)
        }

        playerTable.add(getRow("your_current_streak", data.currentStreak.toString(), isPlayerStat = true)).row()
        playerTable.add(getRow("your_today_streak", data.playersTodayHighestStreak.toString(), isPlayerStat = true)).row()
        playerTable.add(getRow("your_all_time_streak", data.playersAllTimeStreak.toString(), isPlayerStat = true)).row()

        table.add(playerTable).fillX().padBottom(10f).row()

        return table
    }

    /**
     * The title argument is a locale key, not display text.
     */
    private fun createSectionHeader(title: String): Table {
        return VisTable().apply {
            add(LocaleService.COMMON.get(title).getLabel("assets/ui/font/Tauri-Regular.ttf", CATEGORY_COLOR, 14)).padBottom(5f)
        }
    }

    private fun getRow(title: String, value: String, isPlayerStat: Boolean = false): VisTable {
        return VisTable().apply {
            // The label column is fixed at 240 and the value column at 200, so rows in the same
            // sub-table line up. Each row is 450 wide plus its padding.
            add(LocaleService.COMMON.get(title).getLabel("assets/ui/font/Tauri-Regular.ttf", LABEL_COLOR, 14)).width(240f).padRight(10f).align(Align.left)
            val color = if (isPlayerStat) PLAYER_VALUE_COLOR else VALUE_COLOR
            add(value.getLabel("assets/ui/font/Tauri-Regular.ttf", color, 14).apply {
                // Ellipsis cuts a value that is too long for the 200-pixel column, without
                // widening the column.
                setEllipsis(true)
                setAlignment(Align.center)
            }).width(200f).align(Align.center)
        }
    }

    private fun getPlayerListRow(title: String, players: List<String>): VisTable {
        return VisTable().apply {
            add(LocaleService.COMMON.get(title).getLabel("assets/ui/font/Tauri-Regular.ttf", LABEL_COLOR, 14)).width(240f).padRight(10f).align(Align.left)
            // Names are joined with ", ", so ["first", "second"] becomes "first, second". An empty
            // list gives an empty value label, with the row title still shown.
            val formattedList = players.joinToString(", ")
            add(formattedList.getLabel("assets/ui/font/Tauri-Regular.ttf", VALUE_COLOR, 14).apply {
                setEllipsis(true)
                setAlignment(Align.center)
                // With wrap on, a long name list can take more than one line in the 200-pixel
                // column, so the row grows taller.
                setWrap(true)
            }).width(200f).align(Align.center)
        }
    }
}
