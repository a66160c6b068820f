package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisTextField
import com.jalvera.common.battle.BattleTier
import com.jalvera.common.ladder.LadderDateRange
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.FontManager
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI
import ktx.actors.onChange

class LadderDialog : PBOWindow() {

    companion object {
        /**
         * One "ranked" locale lookup is shared by every instance of the dialog.
         */
        private val localeService = LocaleService.of("ranked")
    }

    /**
     * All lateinit fields below must be assigned before any create* method runs. Reading one first
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var ladderInitData: NetworkMessage.LadderInitMessage
    private lateinit var selectedTierTypeForUsageData: BattleTier
    private lateinit var selectedPvpBattleTypeForUsageData: NetworkMessage.PvpBattleType
    private lateinit var selectedDateRangeForLadder: LadderDateRange
    private lateinit var selectBattleTierForLeaderboard : BattleTier

    private lateinit var selectedBattleTypeForBattleHistory: NetworkMessage.PvpBattleType
    private lateinit var selectedTierForBattleHistory: BattleTier

    private lateinit var filterTableRoot: VisTable
    private lateinit var searchTextBox: VisTextField
    private lateinit var ignoreItemAbilityNature: CheckBox

    private lateinit var contentTable: VisTable
    private lateinit var searchInformationAndErrorLabel: VisLabel

    private fun createPokemonUsageHeaderRow(): VisTable {
        val table = VisTable()

        val rankLabel = UIUtils.getLabel(localeService.get("rank"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val pokemonNameLabel = UIUtils.getLabel(localeService.get("name"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val abilityLabel = UIUtils.getLabel(localeService.get("ability"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val natureLabel = UIUtils.getLabel(localeService.get("nature"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val itemLabel = UIUtils.getLabel(localeService.get("item"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val usagePercentLabel = UIUtils.getLabel(localeService.get("usage_percent"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val winPercentLabel = UIUtils.getLabel(localeService.get("win_percent"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val timesUsedLabel = UIUtils.getLabel(localeService.get("times_used"), getTauriFont14(), DialogColors.SECONDARY_HEADER)

        rankLabel.setAlignment(Align.center)
        pokemonNameLabel.setAlignment(Align.center)
        abilityLabel.setAlignment(Align.center)
        natureLabel.setAlignment(Align.center)
        itemLabel.setAlignment(Align.center)
        timesUsedLabel.setAlignment(Align.center)
        usagePercentLabel.setAlignment(Align.center)
        winPercentLabel.setAlignment(Align.center)

        // These widths set the usage column layout, 30 + 132 + 6 × 80 = 642 in total. Any row
        // shown under this header needs the same widths in the same order.
        table.add(rankLabel).width(30f)
        table.add(pokemonNameLabel).width(132f)
        table.add(abilityLabel).width(80f)
        table.add(natureLabel).width(80f)
        table.add(itemLabel).width(80f)
        table.add(usagePercentLabel).width(80f)
        table.add(winPercentLabel).width(80f)
        table.add(timesUsedLabel).width(80f)

        return table
    }

    private fun createBattleHistoryDropdownTable(): VisTable {
        val userDropdownTable = VisTable()

        val battleTypeLabelAndDropdownTable = VisTable()
        battleTypeLabelAndDropdownTable.add(
            localeService.get("battle_type").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.SECONDARY_HEADER)
        )
        battleTypeLabelAndDropdownTable.add().width(10f)
        val battleTypeDropDown = createSelectedBattleTypeDropdown()
        battleTypeLabelAndDropdownTable.add(battleTypeDropDown)
        // The initial selection is set before the change listener is attached, so it never reaches
        // the listener or overwrites the stored field.
        battleTypeDropDown.setSelected(BattleTypeSelectBoxValue(selectedBattleTypeForBattleHistory))

        battleTypeDropDown.onChange {
            selectedBattleTypeForBattleHistory = battleTypeDropDown.selected.battleType
        }

        val tierTypeLabelAndDropdownTable = VisTable()
        tierTypeLabelAndDropdownTable.add(
            LocaleService.COMMON.get("tier").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.SECONDARY_HEADER)
        )
        tierTypeLabelAndDropdownTable.add().width(10f)
        val tierDropdown = createTierDropdown()
        tierTypeLabelAndDropdownTable.add(tierDropdown)
        tierDropdown.setSelected(BattleTierSelectBoxValue(selectedTierForBattleHistory))

        tierDropdown.onChange {
            selectedTierForBattleHistory = tierDropdown.selected.battleTier
        }

        userDropdownTable.add(battleTypeLabelAndDropdownTable).top()
        userDropdownTable.add().width(20f).top()
        userDropdownTable.add(tierTypeLabelAndDropdownTable).top()

        userDropdownTable.top()
        return userDropdownTable
    }

    private fun createFilterTableRoot(): VisTable {
        val dropDownRoot = VisTable()
        val battleTypeLabelAndDropdownTable = VisTable()
        battleTypeLabelAndDropdownTable.add(
            UIUtils.getLabel(localeService.get("battle_type"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        )
        battleTypeLabelAndDropdownTable.add().width(4f)
        val battleTypeDropDown = createSelectedBattleTypeDropdown()
        battleTypeLabelAndDropdownTable.add(battleTypeDropDown)

        val tierTypeLabelAndDropdownTable = VisTable()
        tierTypeLabelAndDropdownTable.add(
            UIUtils.getLabel(localeService.get("tier"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        )
        tierTypeLabelAndDropdownTable.add().width(4f)
        val tierDropdown = createTierDropdown()
        tierTypeLabelAndDropdownTable.add(tierDropdown)

        dropDownRoot.add(battleTypeLabelAndDropdownTable)
        dropDownRoot.add().width(8f)
        dropDownRoot.add(tierTypeLabelAndDropdownTable)
        dropDownRoot.add().width(8f)

        val filterTableRoot = VisTable()
        filterTableRoot.add(dropDownRoot)
        filterTableRoot.add().height(2f).row()

        val filterTableSecondRow = VisTable()

        // The checkbox goes at the end of the dropdown row, and row() closes that row.
        dropDownRoot.add(ignoreItemAbilityNature).row()

        filterTableRoot.add().height(2f).row()

        filterTableSecondRow.add().width(2f)
        // searchTextBox and ignoreItemAbilityNature are used here, not created, so they must be
        // assigned before this method is called.
        searchTextBox.messageText = localeService.get("search_by")
        searchTextBox.style.font = getTauriFont14()
        val applyButton = V2UI.SquareTextButtonBuilder().apply {
            text = LocaleService.COMMON.get("search")
            fontSize = 12
        }.build()
        filterTableSecondRow.add(searchTextBox).height(26f).width(300f)
        filterTableSecondRow.add(applyButton).height(30f)

        filterTableRoot.add().height(4f).row()
        filterTableRoot.add(filterTableSecondRow)

        // The initial selections are set before the listeners below are attached, so building the
        // filter never writes back into the usage-data fields.
        battleTypeDropDown.setSelected(BattleTypeSelectBoxValue(selectedPvpBattleTypeForUsageData))
        tierDropdown.setSelected(BattleTierSelectBoxValue(selectedTierTypeForUsageData))

        // A battle-type change also re-reads the tier dropdown, so both usage-data fields stay in
        // step with what is shown.
        battleTypeDropDown.onChange {
            selectedPvpBattleTypeForUsageData = battleTypeDropDown.selected.battleType
            selectedTierTypeForUsageData = tierDropdown.selected.battleTier
        }
        tierDropdown.onChange {
            selectedTierTypeForUsageData = tierDropdown.selected.battleTier
        }
        ignoreItemAbilityNature.onChange { }
        applyButton.onChange { }

        return filterTableRoot
    }

    private fun createPokemonUsageDropDown(): VisTable {
        val root = VisTable()
        root.top()

        // This uses the stored filterTableRoot, so it must be built before this method is called.
        root.add(filterTableRoot).expand().top().row()

        V2UI.add2PixelSeparator(root, false).expandX().fillX()

        root.add().height(4f).row()

        return root
    }

    private fun createLeaderboardTable(leaderboardList: List<NetworkMessage.RankedLadderPlayerInfo>): VisTable {
        val table = VisTable()

        // Only the player rows scroll; the dropdowns and the header stay above them.
        val selectionTable = VisTable()

        table.add(createLeaderboardDropdownRow()).row()

        table.add().height(5f).row()
        val minimumRatingsColor = Color.GRAY

        table.add(
            UIUtils.getLabel(
                localeService.get("minimum_matches_required", getMinimumMatchesRequired(selectedDateRangeForLadder), selectedDateRangeForLadder.toString()),
                FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12),
                minimumRatingsColor
            )
        ).row()

        table.add().height(5f).row()
        table.add(createLeaderboardHeaderRow()).row()

        // Ranks are 1-based and follow the order of leaderboardList, so the list must already be
        // sorted best first. An empty list gives an empty scroll pane under the header.
        for ((i,leaderBoardData) in leaderboardList.withIndex()){
            val dataRow = createLeaderboardDataRow(i+1,leaderBoardData)
            dataRow.top()
            selectionTable.add(dataRow).top().row()
            selectionTable.add().height(4f).top().row()
            selectionTable.top()
        }

        val selectionScrollPane = UIUtils.getBasicScrollPane(selectionTable)

        table.add().height(6f).row()
        // The pane has a fixed 320 × 640 viewport. Rows beyond that height scroll.
        table.add(selectionScrollPane).height(320f).width(640f).expand().top()

        // Scroll focus goes to the player list so the mouse wheel scrolls it without hovering it
        // first. Rebuilding the table moves focus to the new pane.
        stage.scrollFocus = selectionScrollPane

        return table
    }

    /**
     * The when is exhaustive over LadderDateRange, so a new range will not compile until it gets a
     * branch here. Needs ladderInitData to be set.
     */
    private fun getMinimumMatchesRequired(ladderDateRange: LadderDateRange): Int{
        return when(ladderDateRange){
            LadderDateRange.DAILY -> ladderInitData.minimumBattlesForDailyRankings
            LadderDateRange.WEEKLY -> ladderInitData.minimumBattlesForWeeklyRankings
            LadderDateRange.MONTHLY -> ladderInitData.minimumBattlesForMonthlyRankings
            LadderDateRange.ALL_TIME -> ladderInitData.minimumBattlesForAllTimeRankings
        }
    }

    private fun createLeaderboardDropdownRow(): VisTable{
        val table = VisTable()


        val tierLabelAndDropdownTable = VisTable()
        tierLabelAndDropdownTable.add(UIUtils.getLabel(LocaleService.COMMON.get("tier"), getTauriFont14(), Color.WHITE))
        tierLabelAndDropdownTable.add().width(20f)
        val tierDropdown = createTierDropdown()
        tierLabelAndDropdownTable.add(tierDropdown)
        tierDropdown.setSelected(BattleTierSelectBoxValue(selectBattleTierForLeaderboard))

        // A selection only updates the stored tier. Nothing here reloads the leaderboard.
        tierDropdown.onChange {
            selectBattleTierForLeaderboard = tierDropdown.selected.battleTier
        }

        val dateRangeLabelAndDropdownTable = VisTable()
        dateRangeLabelAndDropdownTable.add(UIUtils.getLabel(LocaleService.COMMON.get("period"), getTauriFont14(), Color.WHITE))
        dateRangeLabelAndDropdownTable.add().width(20f)
        val dateRangeDropdown = createDateRangeDropdown()
        dateRangeLabelAndDropdownTable.add(dateRangeDropdown)
        dateRangeDropdown.setSelected(DateRangeSelectBoxValue(selectedDateRangeForLadder))

        // Only the stored range changes. The minimum-matches label keeps its old text until the
        // table is rebuilt.
        dateRangeDropdown.onChange {
            selectedDateRangeForLadder = dateRangeDropdown.selected.dateRange
        }

        table.add(tierLabelAndDropdownTable)
        table.add().width(10f)
        table.add(dateRangeLabelAndDropdownTable)

        return table
    }

    private fun createLeaderboardHeaderRow() : VisTable {
        val table = VisTable()
        val rankLabel = UIUtils.getLabel(LocaleService.COMMON.get("rank"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val usernameLabel = UIUtils.getLabel(LocaleService.COMMON.get("username"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val pointsLabel = UIUtils.getLabel(LocaleService.COMMON.get("ratings"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val victoriesLabel = UIUtils.getLabel(LocaleService.COMMON.get("victories"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val lossLabel = UIUtils.getLabel(LocaleService.COMMON.get("losses"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val winStreakLabel = UIUtils.getLabel(LocaleService.COMMON.get("win_streak"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val tokensMadeLabel = UIUtils.getLabel(LocaleService.COMMON.get("tokens_made"), getTauriFont14(), DialogColors.SECONDARY_HEADER)


        rankLabel.setAlignment(Align.center)
        usernameLabel.setAlignment(Align.center)
        pointsLabel.setAlignment(Align.center)
        victoriesLabel.setAlignment(Align.center)
        lossLabel.setAlignment(Align.center)
        winStreakLabel.setAlignment(Align.center)
        tokensMadeLabel.setAlignment(Align.center)

        // Column widths and order here line up with createLeaderboardDataRow. Change both
        // together.
        table.add(rankLabel).width(50f)
        table.add(usernameLabel).width(110f)
        table.add(pointsLabel).width(100f)
        table.add(victoriesLabel).width(100f)
        table.add(lossLabel).width(100f)
        table.add(winStreakLabel).width(100f)
        table.add(tokensMadeLabel).width(90f)


        return table
    }

    /**
     * rank is the 1-based position passed in by the caller, not a field of leaderBoardData.
     */
    private fun createLeaderboardDataRow(rank: Int, leaderBoardData: NetworkMessage.RankedLadderPlayerInfo): VisTable {
        val table = VisTable()

        val dataColor = DialogColors.TEXT_PRIMARY

        val rankLabel = UIUtils.getLabel(rank.toString(), getTauriFont14(), dataColor)

        rankLabel.setAlignment(Align.center)

        table.add(rankLabel).width(50f)

        val username = UIUtils.getLabel(leaderBoardData.username, getTauriFont14(), dataColor)
        // Long names are cut with an ellipsis so they stay within the 110 px column.
        username.setEllipsis(true)
        username.setAlignment(Align.center)

        table.add(username).width(110f)

        val points = UIUtils.getLabel(leaderBoardData.points.toString(), getTauriFont14(), dataColor)
        points.setAlignment(Align.center)

        table.add(points).width(100f)

        val victories = UIUtils.getLabel(leaderBoardData.victories.toString(), getTauriFont14(), dataColor)
        victories.setAlignment(Align.center)

        table.add(victories).width(100f)

        val losses = UIUtils.getLabel(leaderBoardData.loss.toString(), getTauriFont14(), dataColor)
        losses.setAlignment(Align.center)

        table.add(losses).width(100f)

        val winStreak = UIUtils.getLabel(leaderBoardData.winStreak.toString(), getTauriFont14(), dataColor)
        winStreak.setAlignment(Align.center)

        table.add(winStreak).width(100f)

        val tokensMade = UIUtils.getLabel(leaderBoardData.totalTokensMade.toString(), getTauriFont14(), dataColor)
        tokensMade.setAlignment(Align.center)

        table.add(tokensMade).width(100f)

        return table
    }

    /**
     * Clearing contentTable removes whatever it currently holds, then input is re-enabled.
     */
    private fun removeLoadingAndAllowActions() {
        contentTable.clear()
        enableEverything()
    }

    /**
     * failedClauses is handed to the locale string as a single argument. The busy bar is hidden
     * here because the search ended without a battle.
     */
    fun showInvalidTeamMessageAndEnableUI(failedClauses: Array<String>) {
        val invalidTeamText = LocaleService.COMMON.get("invalid_team",failedClauses)
        searchInformationAndErrorLabel.setText(invalidTeamText)
        enableEverything()
        hideCancelQueueButtonAndBusyBar()
    }

    /**
     * Like the invalid-team case, this ends the queue, so the cancel button and busy bar are
     * hidden.
     */
    fun showNoBattleFoundMessageAndEnableUI(noRankedFound: String) {
        searchInformationAndErrorLabel.setText(noRankedFound)
        enableEverything()
        hideCancelQueueButtonAndBusyBar()
    }

    /**
     * Unlike the queue-failure messages, the battle-result messages do not hide the cancel button
     * or busy bar.
     */
    fun showLossMessageAndEnableUI(pointsToDeduct: Int, totalPoints: Int) {
        val text = localeService.get("loss_message", pointsToDeduct,totalPoints)
        searchInformationAndErrorLabel.setText(text)
        enableEverything()
    }

    fun showVictoryMessageAndEnableUI(pointsGained: Int, totalPoints: Int) {
        val text = localeService.get("victory_message", pointsGained, totalPoints)
        searchInformationAndErrorLabel.setText(text)
        enableEverything()
    }

    fun showTieAndEnableUI() {
        val text = localeService.get("tie_message")
        searchInformationAndErrorLabel.setText(text)
        enableEverything()
    }
}
