package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.battle.BattleTier
import com.jalvera.common.ladder.LadderDateRange
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LadderInitMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LadderRewardDataResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.RankedDateRangeBasedRewardSummaryMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.RankedRewardSummaryByRanks
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.RankedRewardSummaryData
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.reduceWithDots
import ktx.actors.onChange
import org.joda.time.Duration

class LadderDialog : PBOWindow() {
    companion object {
        private val localeService = LocaleService.of("ranked")
    }

    private lateinit var ladderInitData: LadderInitMessage
    private lateinit var rewardByTierMap: Map<BattleTier, List<RankedDateRangeBasedRewardSummaryMessage>>
    private lateinit var selectedDateRangeForRewardSummary: LadderDateRange
    
    private lateinit var gamePassAssetAtlas: TextureAtlas
    private lateinit var customIconAndTooltipsForPokemon: Map<Int, Int>

    lateinit var selectedTierForBattleHistory: BattleTier

    private fun createRewardButtonsTable(rewardTableSubTable: VisTable, ladderTableData: LadderRewardDataResponseMessage): VisTable {
        val table = VisTable()
        val ladderButton = UIUtils.getTintedButton(Color.GREEN, true)
        ladderButton.add(UIUtils.getLabel(localeService.get("ranked_reward_ladder"), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))
        table.add(ladderButton).expandX().fillX().height(30f)
        ladderButton.onChange {
            // Each tab clears the shared sub-table before adding its own content, so switching
            // tabs never stacks both views. Every switch rebuilds the view from scratch.
            rewardTableSubTable.clear()
            rewardTableSubTable.add(createRankedRewardLadderTable(ladderTableData))
        }
        val rewardButton = UIUtils.getTintedButton(Color.GREEN, true)
        rewardButton.add(UIUtils.getLabel(localeService.get("rewards_summary"), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))
        rewardButton.onChange {
            rewardTableSubTable.clear()
            // The summary view reads selectedDateRangeForRewardSummary, which must be initialised
            // before this tab is opened. Otherwise the lateinit access throws.
            rewardTableSubTable.add(createDateRangeBasedRewardSummaryTable())
        }
        table.add(rewardButton).expandX().fillX().height(30f)
        val buttonGroup = ButtonGroup<Button>(ladderButton, rewardButton)
        // Limiting the group to one checked button makes the two tabs exclusive. Checking the
        // ladder button here fires its onChange, which fills rewardTableSubTable with the ladder
        // view before the dialog is shown.
        buttonGroup.setMaxCheckCount(1)
        ladderButton.isChecked = true
        return table
    }

    internal fun createDateRangeBasedRewardSummaryTable(): VisTable {
        val table = VisTable()

        // This label is passed down and later updated by updateRewards. The initial text uses the
        // "minimum_matches_required" key, while updates use "minimum_matches_required_for_reward".
        val dateRangeText = UIUtils.getLabel(
            localeService.get(
                "minimum_matches_required",
                getMinimumMatchesRequired(selectedDateRangeForRewardSummary),
                selectedDateRangeForRewardSummary.toString(),
            ),
            "assets/ui/font/Dosis-Bold.ttf",
            Color.PINK,
        )
        table.add(createDateRangeBasedRewardTable(dateRangeText)).expandY().top().height(300f).row()
        table.add(createOtherInformationTable(dateRangeText)).row()
        return table
    }

    private fun createOtherInformationTable(rewardTextInformation: VisLabel): VisTable {
        val table = VisTable()
        table.add(rewardTextInformation)
        table.row()
        return table
    }

    private fun createDateRangeBasedRewardTable(dateRangeForDatabase: VisLabel): VisTable {
        val table = VisTable()
        
        val dateRangeDropdownTable = VisTable()
        dateRangeDropdownTable.add(UIUtils.getLabel(LocaleService.COMMON["period"], "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))
        dateRangeDropdownTable.add().width(20f)
        // The all-time option is excluded, because reward summaries only exist for concrete
        // periods.
        val dateRangeDropDown = createDateRangeDropdown(withAllTime = false)
        dateRangeDropdownTable.add(dateRangeDropDown)
        dateRangeDropdownTable.top()

        val tierDropdownTable = VisTable()
        tierDropdownTable.add(UIUtils.getLabel(LocaleService.COMMON["tier"], "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))
        tierDropdownTable.add().width(20f)
        val tierDropdown = createTierDropdown()
        tierDropdownTable.add(tierDropdown)

        // The tier is preselected before any listener is attached, so this assignment triggers no
        // update. The first updateRewards call then reads this tier together with the DAILY
        // period.
        tierDropdown.selected = BattleTierSelectBoxValue(selectedTierForBattleHistory)

        val dropdownsTable = VisTable()
        dropdownsTable.add(tierDropdownTable)
        dropdownsTable.add().width(10f)
        dropdownsTable.add(dateRangeDropdownTable).top().row()
        table.add(dropdownsTable).top()

        table.row()
        table.add().height(10f)
        table.row()
        val tableWithRewards = VisTable()
        table.add(tableWithRewards).height(260f).width(640f).expandY().top()
        
        // Both dropdowns rebuild the whole rewards table through updateRewards. Changing either
        // selection re-reads the other one, so the shown summary always reflects the current pair.
        dateRangeDropDown.onChange { updateRewards(tableWithRewards, tierDropdown, dateRangeDropDown, dateRangeForDatabase) }
        tierDropdown.onChange { updateRewards(tableWithRewards, tierDropdown, dateRangeDropDown, dateRangeForDatabase) }

        // Setting the period last fires the onChange listeners registered just above, which fill
        // tableWithRewards for DAILY on first display. If this line moved above the listeners, the
        // rewards table would stay empty until the user changed a dropdown.
        dateRangeDropDown.selected = DateRangeSelectBoxValue(LadderDateRange.DAILY)

        return table.apply { top() }
    }

    internal fun updateRewards(
        contentTable: VisTable,
        tierDropdown: SelectBox<BattleTierSelectBoxValue>,
        dateRangeDropdown: SelectBox<DateRangeSelectBoxValue>,
        rewardText: VisLabel,
    ) {
        contentTable.clear()
        val rewardPeriodSelected = rewardByTierMap[tierDropdown.selected.battleTier]!!
            .firstOrNull { reward -> reward.dateRange == dateRangeDropdown.selected.ladderDateRange.id }!!
        val testingTable = createRewardSummaryTable(rewardPeriodSelected)
        contentTable.add(testingTable).height(260f).width(640f)
        // The selected period is stored before the text is rebuilt, so the minimum-matches figure
        // and the period name in rewardText always match the dropdown. This overwrites the value
        // createDateRangeBasedRewardSummaryTable used for its first label.
        selectedDateRangeForRewardSummary = dateRangeDropdown.selected.ladderDateRange
        rewardText.setText(localeService.get("minimum_matches_required_for_reward", getMinimumMatchesRequired(selectedDateRangeForRewardSummary), selectedDateRangeForRewardSummary.toString()))
    }

    private fun createRewardSummaryTable(rankedRewardSummaryMessage: RankedDateRangeBasedRewardSummaryMessage): VisTable {
        val table = VisTable()
        val widgetGroup = VisTable()
        rankedRewardSummaryMessage.rankedRewardSummaryByRanksList.forEach { rankedRewardSummaryData ->
            val rewardRow = createRewardSummaryRow(rankedRewardSummaryData)
            rewardRow.left()
            widgetGroup.add(rewardRow).expandX().left().row()
            widgetGroup.add().height(2f).row()
        }

        // The participation row is always appended after the rank brackets, even when the
        // participation list is empty. In that case it shows only the heading and no reward cells.
        val rewardRow = createParticipationRow(rankedRewardSummaryMessage.participationDataList)
        widgetGroup.add(rewardRow).expandX().left().row()
        widgetGroup.add().height(12f).row()

        val scrollPane = UIUtils.getBasicScrollPane(widgetGroup)
        // Scrolling is left enabled on both axes, because a bracket with many reward cells can be
        // wider than the 640-pixel pane.
        scrollPane.setScrollingDisabled(false, false)
        
        table.add(scrollPane).height(260f).width(640f)
        return table
    }

    private fun createRewardSummaryRow(rankedRewardSummaryData: RankedRewardSummaryByRanks): VisTable {
        val rewardRow = VisTable()
        rewardRow.add(
            Container(
                UIUtils.getLabel(
                    "${localeService["ranks"]} [${rankedRewardSummaryData.rankLower}${if (rankedRewardSummaryData.rankLower == rankedRewardSummaryData.rankUpper) "]" else "-${rankedRewardSummaryData.rankUpper}]"}",
                    "assets/ui/font/fredoka_speech.fnt", Color.GOLD,
                ),
            ),
        ).width(160f).height(160f).expandX().left()
        rewardRow.add().width(10f).expandX().left()
        val itemContainerTable = buildItemContainerForRewardSummary(rankedRewardSummaryData.rankedRewardSummaryDataList)
        rewardRow.add(itemContainerTable).expandX().left()
        return rewardRow
    }

    private fun createParticipationRow(participationDataList: List<RankedRewardSummaryData>): VisTable {
        val rewardRow = VisTable()
        rewardRow.add(
            Container(
                UIUtils.getLabel(
                    localeService.get("participation"),
                    "assets/ui/font/fredoka_speech.fnt",
                    Color.GOLD,
                ),
            ),
        ).width(160f).height(160f).expandX().left()
        rewardRow.add().width(10f).expandX().left()
        val itemContainerTable = buildItemContainerForRewardSummary(participationDataList)
        rewardRow.add(itemContainerTable).expandX().left()
        return rewardRow
    }

    private fun buildItemContainerForRewardSummary(rankedRewardSummaryDataList: List<RankedRewardSummaryData>): VisTable {
        val itemContainer = VisTable()
        rankedRewardSummaryDataList.forEach { rankedRewardSummaryData ->
            if (rankedRewardSummaryData.hasCash()) {
                val currentVisTable = VisTable()
                val container =
                    Container(
                        UIUtils
                            .getLabel("Cash - x${rankedRewardSummaryData.cash} F", "assets/ui/font/fredoka_speech.fnt", Color.WHITE),
                    )
                container.bottom()
                val itemStack =
                    currentVisTable.stack(
                        Container(VisImage(gamePassAssetAtlas.findRegion("cash"))),
                        container,
                    )
                itemStack.width(160f).height(160f)
                currentVisTable.background = UIUtils.getNinePatch("tooltip_blue")
                itemContainer.add(currentVisTable).width(160f).height(160f)
            }
            if (rankedRewardSummaryData.hasRankedTokens()) {
                val currentVisTable = VisTable()
                // Ranked tokens are always shown as item 891, both for the translated name and for
                // the gamepass atlas image.
                val itemName = ItemUIUtils.getTranslatedReadableName(891)
                val container =
                    Container(
                        UIUtils
                            .getLabel(
                                "${itemName.reduceWithDots(16, 14)} x${rankedRewardSummaryData.rankedTokens}",
                                "assets/ui/font/fredoka_speech.fnt",
                                Color.WHITE,
                            ),
                    )
                container.bottom()
                val itemStack =
                    currentVisTable.stack(
                        Container(getItemFromGamePassAtlas(891)),
                        container,
                    )
                itemStack.width(160f).height(160f)
                currentVisTable.background = UIUtils.getNinePatch("tooltip_blue")
                itemContainer.add(currentVisTable).width(160f).height(160f)
            }
            if (rankedRewardSummaryData.hasDonatorTokens()) {
                val currentVisTable = VisTable()
                val container =
                    Container(
                        UIUtils
                            .getLabel("Donator Gems x${rankedRewardSummaryData.donatorTokens}", "assets/ui/font/fredoka_speech.fnt", Color.WHITE),
                    )
                container.bottom()
                val itemStack =
                    currentVisTable.stack(
                        Container(
                            VisImage(
                                gamePassAssetAtlas.findRegion(
                                    "donator_gem_icon",
                                ),
                            ),
                        ),
                        container,
                    )
                itemStack.width(160f).height(160f)
                currentVisTable.background = UIUtils.getNinePatch("tooltip_blue")
                itemContainer.add(currentVisTable).width(160f).height(160f)
            }
            if (rankedRewardSummaryData.hasItemId()) {
                val currentVisTable = VisTable()
                val itemName = ItemUIUtils.getTranslatedReadableName(rankedRewardSummaryData.itemId)
                val container =
                    Container(
                        UIUtils
                            .getLabel(
                                "${itemName.reduceWithDots(16, 14)} x${rankedRewardSummaryData.itemQuantity}",
                                "assets/ui/font/fredoka_speech.fnt",
                                Color.WHITE,
                            ),
                    )
                container.bottom()
                currentVisTable.background = UIUtils.getNinePatch("tooltip_blue")
                // Some reward item ids map to a Pokémon number. Those rewards get the Pokémon icon
                // stacked on top of the item image, and a Pokémon-name tooltip instead of the item
                // tooltip.
                if (customIconAndTooltipsForPokemon.containsKey(rankedRewardSummaryData.itemId)) {
                    val pokemonIconAndName = customIconAndTooltipsForPokemon[rankedRewardSummaryData.itemId]!!
                    val pokemonImage = VisImage(PokemonUIUtils.getPokemonIcon(pokemonIconAndName, false, false))
                    val container2 = Container(pokemonImage)
                    val itemStack =
                        currentVisTable.stack(
                            Container(
                                getItemFromGamePassAtlas(
                                    rankedRewardSummaryData.itemId,
                                ),
                            ),
                            container,
                            container2,
                        )
                    itemStack.width(160f).height(160f)
                    UIUtils.setInformationToolTip(PokemonUIUtils.getTranslatedName(customIconAndTooltipsForPokemon[rankedRewardSummaryData.itemId]!!), currentVisTable)
                } else {
                    val itemStack =
                        currentVisTable.stack(
                            Container(
                                getItemFromGamePassAtlas(
                                    rankedRewardSummaryData.itemId,
                                ),
                            ),
                            container,
                        )
                    itemStack.width(160f).height(160f)
                    ItemUIUtils.addItemTooltip(rankedRewardSummaryData.itemId, currentVisTable)
                }
                itemContainer.add(currentVisTable).width(160f).height(160f)
            }
            // A 4-pixel spacer follows every summary entry, including one that holds none of the
            // four reward kinds. An entry with several kinds adds one 160-pixel cell per kind, all
            // in the same row.
            itemContainer.add().width(4f)
        }

        return itemContainer
    }

    internal fun createRankedRewardLadderTable(rewardTableData: LadderRewardDataResponseMessage): VisTable {
        val table = VisTable()

        val widgetGroup = VisTable()
        // Reward ids already completed this month go into a set, so each per-row lookup below is
        // constant-time. A reward whose id is in the set is drawn as locked for claiming.
        val lockedForClaimingRewardIdList = rewardTableData.completedMonthlyRewardIdsList.toSet()
        ladderInitData.rankedLadderRewardByIdList
            .forEachIndexed { index, rewardData ->
                val rewardRow =
                    createRewardDataRow(
                        rewardData,
                        lockedForClaimingRewardIdList.contains(rewardData.id),
                        ladderInitData.rankedLadderRewardByIdList.size == index + 1,
                    )
                rewardRow.left()
                widgetGroup.add(rewardRow).left()
                widgetGroup.add().width(12f).left()
            }

        val scrollPane = UIUtils.getBasicScrollPane(widgetGroup)
        scrollPane.setScrollingDisabled(false, false)

        val resetAndTimeLeftTable = VisTable()
        resetAndTimeLeftTable
            .add(
                UIUtils
                    .getLabel(
                        localeService.get("ranked_reward_ladder"),
                        "assets/ui/font/fredoka_speech.fnt",
                        Color.GOLD,
                    ),
            ).expandX()
            .center()
        resetAndTimeLeftTable.row()
        resetAndTimeLeftTable.add().height(2f)
        resetAndTimeLeftTable.row()

        val rewardLadderHelp = UIUtils.getLabel(localeService.get("reward_ladder_help", rewardTableData.currentLadderPoints), "assets/ui/font/Dosis-Bold.ttf", Color.PINK)
        rewardLadderHelp.setWrap(true)
        rewardLadderHelp.setAlignment(Align.center)
        resetAndTimeLeftTable.add(rewardLadderHelp).bottom().width(560f).row()
        resetAndTimeLeftTable.add().height(16f)
        resetAndTimeLeftTable.row()
        resetAndTimeLeftTable.add(UIUtils.getLabel(localeService.get("current_reward_points", rewardTableData.currentLadderPoints), "assets/ui/font/fredoka_speech.fnt", Color.GREEN)).expandX().center()
        resetAndTimeLeftTable.row()

        table.add(resetAndTimeLeftTable).center().expandX().fillX()

        table.add().height(16f)
        table.row()

        table.add(scrollPane).height(200f).width(640f)
        table.row()
        table.add().height(4f)
        table.row()

        // Joda's Duration(long) reads rewardLadderResetDate as a length in milliseconds, not as a
        // point in time. The reset value is therefore expected to already be the time remaining.
        val duration = Duration(rewardTableData.rewardLadderResetDate)
        val label = UIUtils.getLabel(localeService.get("reward_ladder_resets_in", getColorForDuration(duration), toResetRewardString(duration)), "assets/ui/font/fredoka_speech.fnt", Color.ORANGE)
        // Markup is enabled on the label's font so that the colour name from getColorForDuration,
        // placed into the localized text, is parsed as a colour tag. This changes the shared font
        // data, so other labels using the same font also parse markup.
        label.style.font.data.markupEnabled = true
        table.add(label).expandX().center()
        table.row()
        table.add().height(4f)
        table.row()

        // Scroll focus goes to the ladder list so the mouse wheel scrolls it without a click
        // first. Because stage is used here, this method assumes the dialog has already been added
        // to a stage.
        stage.scrollFocus = scrollPane
        return table.apply { bottom() }
    }

    /**
     * Thresholds use whole standard days, so anything under 24 hours is RED. For example, 6 days
     * 23 hours has standardDays of 6 and is ORANGE, while exactly 7 days is GREEN.
     */
    private fun getColorForDuration(duration: Duration) =
        when {
            duration.standardDays >= 7L -> "GREEN"
            duration.standardDays >= 1L -> "ORANGE"
            else -> "RED"
        }

}
