package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.widget.BusyBar
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.battle.BattleTier
import com.jalvera.common.battle.PartyClauseType
import com.jalvera.common.ladder.LadderDateRange
import com.jalvera.common.ladder.RankedBattleType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleHistoryResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CompetitivePokemonUsageDataResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LadderInitMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LadderLeaderboardResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LadderRewardDataResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PvpBattleType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.RankedFeatures
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.FontManager
import com.jalvera.game.client.util.V2UI

class LadderDialog(
    private val ladderInitData: LadderInitMessage,
    private val ourPlayer: OurPlayer,
    private val rankedFeatures: RankedFeatures,
) : PBOWindow() {
    private val battleTierSelectBoxValues: Array<BattleTierSelectBoxValue> =
        Array.with(*BattleTier.values().map { BattleTierSelectBoxValue(it) }.toTypedArray())

    /**
     * Defaults to OU to match the default chosen in createTierDropdown.
     */
    internal var selectedBattleTierForSearch: BattleTier = BattleTier.OU
    private val categoryButtonGroup = ButtonGroup<TextButton>()
    private val contentTable = VisTable()
    private val ourPlayerDataTable = VisTable()
    private val playerPVPTeamForSelectionRoot = VisTable()
    internal val searchInformationAndErrorLabel = VisLabel()
    internal var canPerformAction = false
    private val casualButton = getTextButton(localeService.get("casual").checkedToUpperCase())
    private val rankedButton = getTextButton(localeService.get("ranked").checkedToUpperCase())
    internal val cancelLookingForRankedButton = getTextButton(localeService.get("cancel").checkedToUpperCase())
    internal val lookingForBattleBusyBar = BusyBar().apply { isVisible = false }
    private val loadingBar = VisTable()

    internal lateinit var selectedCategory: LadderDialogView

    private fun addSearchContent() {
        val buttonsTable = VisTable()
        val tierTable = VisTable()
        tierTable.add(UIUtils.getLabel(LocaleService.COMMON.get("tier"), getTauriFont14(), Color.WHITE))
        tierTable.add().width(20f)
        val tierDropDown = createTierDropdown()
        tierTable.add(tierDropDown)

        // Assigning a new wrapper only selects the matching entry if BattleTierSelectBoxValue
        // compares by tier, so this relies on its equality and moves the dropdown from the OU
        // default to the tier last chosen for search.
        tierDropDown.selected = BattleTierSelectBoxValue(selectedBattleTierForSearch)

        val informationLabel = UIUtils.getLabel(
            tierDropDown.selected.localeKeyForDesc,
            FontManager.getFont(
                "assets/ui/font/Tauri-Regular.ttf",
                12
            ), DialogColors.INFO
        )
        informationLabel.setWrap(true)
        informationLabel.setAlignment(Align.top)

        val clausesTable = VisTable()
        rebuildClausesTable(clausesTable)

        val topCategoryTable = VisTable()
        topCategoryTable.add(rankedButton)
        topCategoryTable.add().width(10f)
        topCategoryTable.add(casualButton)

        buttonsTable.add(topCategoryTable)
        buttonsTable.row()
        buttonsTable.add().height(10f).row()
        // Wrapped in a Container so it takes its own preferred size inside the expanded cell. It
        // starts hidden and only appears once a search begins.
        buttonsTable.add(Container(cancelLookingForRankedButton)).expandX().center()
        cancelLookingForRankedButton.isVisible = false

        searchInformationAndErrorLabel.setWrap(true)


        val rootTable = VisTable()
        rootTable.add(tierTable).expand().top().row()
        rootTable.add().height(20f).row()
        rootTable.add(informationLabel).width(560f).expand().top().row()

        rootTable.add().height(10f).row()
        V2UI.add2PixelSeparator(rootTable, false)
        rootTable.add(clausesTable).height(120f)

        rootTable.add().height(10f).row()
        V2UI.add2PixelSeparator(rootTable, false)
        rootTable.add(playerPVPTeamForSelectionRoot).height(80f)
        rootTable.add().height(10f).row()
        V2UI.add2PixelSeparator(rootTable, false)
        rootTable.add().height(10f).row()

        rootTable.add(buttonsTable).expand().top().row()
        rootTable.add().height(4f).row()
        rootTable.add(searchInformationAndErrorLabel).width(460f).expand().top().row()
        rootTable.add(lookingForBattleBusyBar).growX().height(4f)

        val searchTierChangeListener =
            SearchTierChangeListener(tierDropDown, this, tierDropDown, informationLabel, clausesTable)
        tierDropDown.addListener(searchTierChangeListener)

        contentTable.add(rootTable).expand().top()

        // With PvP teams enabled the team list is requested here and the search content is covered
        // by a stacked loading bar, with every control disabled until a later response re-enables
        // them.
        if (rankedFeatures.pvpTeamEnabled) {
            networkService.sendTcp(messageFactory.ladderPVPTeamsRequestMessage)
            val loadingTable = VisTable()
            loadingTable.add(loadingBar).grow()
            // stack() layers the loading table over the search content, so the content stays built
            // underneath and only needs to be uncovered, not rebuilt.
            contentTable.stack(loadingTable)
            disableEverything()
        }
    }

    /**
     * Clears and refills the given table for the current selectedBattleTierForSearch, so that
     * field must be updated before this is called. A tier with no entry in the init data gets an
     * empty clause list and shows only the header.
     */
    internal fun rebuildClausesTable(clausesTable: VisTable) {
        clausesTable.clear()


        val clausesGridGroup = VisTable()
        val clausesForTier =
            ladderInitData.clausesByTierList.find { it.tierId == selectedBattleTierForSearch.id }
                ?.clausesList ?: listOf()
        for (clauseInt in clausesForTier) {
            // Clause ids from the init data are turned into types here; the title and description
            // both use the clause's locale key, the description with a "_desc" suffix.
            val clause = PartyClauseType.get(clauseInt)
            val clauseTitleLabel =
                UIUtils.getLabel(
                    playerManagerBundle.get(clause.localeKey),
                    getTauriFont14(),
                    DialogColors.SECONDARY_HEADER
                )
            val clauseDescLabel = UIUtils.getLabel(
                playerManagerBundle.get("${clause.localeKey}_desc"),
                getTauriFont14(), Color.WHITE
            )
            clauseDescLabel.setWrap(true)

            val clauseTable = VisTable()
            clauseTable.add(clauseTitleLabel).width(180f)
            clauseTable.add().width(20f)
            clauseTable.add(clauseDescLabel).width(320f)

            clausesGridGroup.add(clauseTable).expandX().center()

            clausesGridGroup.add().height(2f).row()
        }

        val scrollPane = UIUtils.getBasicScrollPane(clausesGridGroup)

        clausesTable.add(UIUtils.getLabel(localeService.get("clauses"), getTauriFont14(), DialogColors.SECONDARY_HEADER)).row()
        clausesTable.add(scrollPane).height(104f).width(640f)
    }

    private fun createSelectedBattleTypeDropdown(): SelectBox<BattleTypeSelectBoxValue> {
        val tierDropDownBuilder = V2UI.SelectBoxBuilder<BattleTypeSelectBoxValue>()
        tierDropDownBuilder.setItems(battleTypesSelectBoxValues)
        val tierDropDown = tierDropDownBuilder.build()
        // Starts on All, so history is not filtered by battle type until the user picks one.
        tierDropDown.selected = BattleTypeSelectBoxValue(PvpBattleType.All)
        return tierDropDown
    }

    private fun createTierDropdown(): SelectBox<BattleTierSelectBoxValue> {
        val tierDropDownBuilder = V2UI.SelectBoxBuilder<BattleTierSelectBoxValue>()
        tierDropDownBuilder.setItems(battleTierSelectBoxValues)
        val tierDropDown = tierDropDownBuilder.build()
        tierDropDown.selected = BattleTierSelectBoxValue(BattleTier.OU)
        return tierDropDown
    }

    private fun createDateRangeDropdown(
        withAllTime: Boolean = true
    ): SelectBox<DateRangeSelectBoxValue> {
        val dateRangeDropDownBuilder = V2UI.SelectBoxBuilder<DateRangeSelectBoxValue>()
        dateRangeDropDownBuilder.setItems(if (withAllTime) dateRangeSelectBoxValues else dateRangeSelectBoxValuesWithoutAllTime)
        val dateRangeDropDown: SelectBox<DateRangeSelectBoxValue> = dateRangeDropDownBuilder.build()
        // Every date dropdown starts on DAILY, which is in both lists.
        dateRangeDropDown.selected = DateRangeSelectBoxValue(LadderDateRange.DAILY)
        return dateRangeDropDown
    }

    /**
     * Both the content and our player data are cleared, so a view switch never shows data left
     * over from the previous view while the new request loads.
     */
    internal fun clearAndAddLoading() {
        contentTable.clear()
        ourPlayerDataTable.clear()
        showLoadingAndDisable()
    }

    private fun showLoadingAndDisable() {
        contentTable.add(loadingBar).expand().center()
        disableEverything()
    }


    private fun addContentAndListenerForRankedButton(
        button: Button,
        localeKey: String,
        rankedBattleType: RankedBattleType,
    ) {
        val rankedButtonListener = RankedButtonChangeListener(button, this, localeKey, rankedBattleType)
        button.addListener(rankedButtonListener)
    }

    /**
     * This is the single switch that blocks user actions. canPerformAction is checked by the
     * ranked button listener, so clearing it also blocks button changes that come from code, not
     * only clicks.
     */
    internal fun disableEverything() {
        canPerformAction = false
        categoryButtonGroup.buttons.forEach { it.isDisabled = true }
        casualButton.isDisabled = true
        rankedButton.isDisabled = true
        cancel.isDisabled = true
    }

    /**
     * Casual stays disabled whenever casuals are off for this player, even while everything else
     * is enabled again.
     */
    private fun enableEverything() {
        canPerformAction = true
        categoryButtonGroup.buttons.forEach { it.isDisabled = false }
        casualButton.isDisabled = !rankedFeatures.casualsEnabled
        rankedButton.isDisabled = false
        cancel.isDisabled = false
    }

    fun showLeaderboards(leaderboardResponseMessage: LadderLeaderboardResponseMessage) {
        // A leaderboard reply can arrive after the user has switched to another view; it is
        // dropped unless the ratings view is still selected, so a late response never overwrites
        // other content.
        if (selectedCategory == LadderDialogView.RATINGS) {
            removeLoadingAndAllowActions()
            val rootTable = VisTable()
            rootTable.add(createLeaderboardTable(leaderboardResponseMessage.rankedLadderPlayerInfosList))
                .width(640f).row()
            rootTable.add().height(10f).row()

            // Our rank is our position in the returned list, found by username; if we are not in
            // that list it shows "-". For example, being the third entry gives index 2 and rank
            // "3".
            val ourRank: String =
                leaderboardResponseMessage.rankedLadderPlayerInfosList.withIndex()
                    .find { it.value.username == ourPlayer.userName }?.let {
                        // +1 since 0 indexed
                        (it.index + 1).toString()
                    } ?: "-"

            createOurPlayerInfoTable(leaderboardResponseMessage.ourPlayerInfo, ourRank)


            contentTable.add(rootTable)
        }
    }

    /**
     * Like the other response handlers, this is ignored unless its own view is still selected.
     */
    fun showPokemonUsageData(message: CompetitivePokemonUsageDataResponseMessage) {
        if (selectedCategory == LadderDialogView.USAGE_DATA) {
            removeLoadingAndAllowActions()
            val rootTable = VisTable()

            rootTable.add(createPokemonUsageTable(message.statsList))
                .width(640f).row()


            contentTable.add(rootTable)
        }
    }

    fun showBattleHistory(message: BattleHistoryResponseMessage) {
        if (selectedCategory == LadderDialogView.BATTLE_HISTORY) {
            removeLoadingAndAllowActions()
            val rootTable = VisTable()
            rootTable.add(createBattleHistoryTable(message.battleHistoriesList))
                .width(640f).row()
            contentTable.add(rootTable)
        }
    }

    fun handleLadderRewardDataResponseMessage(message: LadderRewardDataResponseMessage) {
        if (selectedCategory == LadderDialogView.REWARDS) {
            removeLoadingAndAllowActions()
            val rootTable = VisTable()

            rootTable.add(createRewardTable(message))
                .width(640f).top().row()

            contentTable.add(rootTable)
        }
    }

    private fun createRewardTable(message: LadderRewardDataResponseMessage): VisTable {
        val rootTable = VisTable()

        val rewardTableSubTable = VisTable()

        rootTable.add(createRewardButtonsTable(rewardTableSubTable, message)).expand().fillX()
            .top().height(20f).row()
        V2UI.add2PixelSeparator(rootTable, false)
        rootTable.add().height(20f).top().row()

        rootTable.add(rewardTableSubTable).height(280f).expand().top()

        return rootTable
    }

    /**
     * localeKey is the key used to look up the display name for each view.
     */
    enum class LadderDialogView(val localeKey: String) {
        SEARCH("search"),
        RATINGS("ratings"),
        USAGE_DATA("usage_data"),
        REWARDS("rewards"),
        BATTLE_HISTORY("battle_history"),
        PVP_TEAM("pvp_team"),
        BANS("bans"),
    }



    private class RankedButtonChangeListener(
        button: Button,
        private val dialog: LadderDialog,
        buttonLocaleKey: String,
        private val rankedBattleType: RankedBattleType,
    ) : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
            // Ignore presses while loading or while a search is already running.
            if (!dialog.canPerformAction) {
                return
            }
            // A second guard in case the casual button gets through while casuals are disabled.
            if (rankedBattleType == RankedBattleType.Casual &&
                !dialog.rankedFeatures.casualsEnabled
            ) {
                return
            }

            // Starting a search shows the busy bar and cancel button and locks the other controls,
            // and any earlier message or error is cleared.
            dialog.run {
                lookingForBattleBusyBar.isVisible = true
                cancelLookingForRankedButton.isVisible = true
                disableEverything()

                searchInformationAndErrorLabel.setText("")
            }
        }
    }

    private class SearchTierChangeListener(
        tierDropDown: SelectBox<BattleTierSelectBoxValue>,
        private val dialog: LadderDialog,
        private val ourDropDown: SelectBox<BattleTierSelectBoxValue>,
        private val informationLabel: VisLabel,
        private val clausesTable: VisTable,
    ) : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
            // Updates the tier first, because rebuildClausesTable reads
            // selectedBattleTierForSearch.
            dialog.selectedBattleTierForSearch = ourDropDown.selected.battleTier
            informationLabel.setText(ourDropDown.selected.localeKeyForDesc)
            dialog.rebuildClausesTable(clausesTable)
        }
    }


    companion object {
        internal val networkService = ClientModule.getNetworkService()
        internal val messageFactory = ClientModule.getMessageFactory()
        internal val localeService = LocaleService.of("ranked")
        private val playerManagerBundle = LocaleService.of("player_manager_bundle")
        /**
         * Two lists are kept so dropdowns can offer ALL_TIME or leave it out; both keep
         * LadderDateRange declaration order.
         */
        private val dateRangeSelectBoxValues: Array<DateRangeSelectBoxValue> =
            Array.with(*LadderDateRange.values().map { DateRangeSelectBoxValue(it) }.toTypedArray())
        private val dateRangeSelectBoxValuesWithoutAllTime: Array<DateRangeSelectBoxValue> =
            Array.with(*LadderDateRange.values().filter { it != LadderDateRange.ALL_TIME }
                .map { DateRangeSelectBoxValue(it) }.toTypedArray())
        private val battleTypesSelectBoxValues: Array<BattleTypeSelectBoxValue> =
            Array.with(*PvpBattleType.values().map { BattleTypeSelectBoxValue(it) }.toTypedArray())
    }


}
