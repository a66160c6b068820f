package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.DurationParser
import com.jalvera.game.client.util.FontManager
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.reduceWithDots
import com.jalvera.game.client.util.toPBOLabel
import org.apache.commons.lang3.time.DurationFormatUtils
import org.joda.time.Duration
import java.util.Locale

class LadderDialog(private val maxRedeems: Int) : PBOWindow() {
    private lateinit var rankBasedSummaryTable: VisTable
    private lateinit var ladderInitData: NetworkProtocol.NetworkMessage.LadderInitMessage
    private lateinit var ourPlayerDataTable: VisTable
    private lateinit var gamePassAssetAtlas: TextureAtlas

    private fun createRewardDataRow(
        rewardData: NetworkProtocol.NetworkMessage.RankedLadderRewardById,
        claimed: Boolean,
        isLastItem: Boolean,
    ): VisTable {
        val table =
            VisTable().apply {
                if (claimed) {
                    background = UIUtils.getNinePatch("tooltip_green")
                } else {
                    background = UIUtils.getNinePatch("tooltip_blue")
                }
            }

        val requirementValue = rewardData.pointsRequired
        val requirementPointsLabel =
            Container(
                UIUtils.getLabel(
                    "R.P. $requirementValue",
                    "assets/ui/font/fredoka_speech.fnt",
                    Color.WHITE,
                ),
            ).apply {
                top().right().padRight(4f)
            }

        // Reward types other than REWARD_ITEM and REWARD_DONATOR_TOKENS return the table with only its
        // background, with no icon, label or points; the early return skips the fixed 160 by 160
        // sizing.
        val actors =
            when (rewardData.rewardMessage.rewardType) {
                NetworkProtocol.NetworkMessage.RewardType.REWARD_ITEM -> {
                    val itemIcon = Container(getItemFromGamePassAtlas(rewardData.rewardMessage.itemId))
                    itemIcon.center()
                    val informationTable =
                        Container(
                            UIUtils
                                .getLabel(
                                    "${ItemUIUtils.getTranslatedReadableName(
                                        rewardData.rewardMessage.itemId,
                                    ).reduceWithDots(19, 16)} x${rewardData.rewardMessage.quantity}",
                                    "assets/ui/font/fredoka_speech.fnt",
                                    Color.WHITE,
                                ).also { it.setEllipsis(true) },
                        )

                    informationTable.bottom()

                    // If claimed, put a check mark icon
                    val claimedActors =
                        if (claimed) {
                            arrayOf(
                                Container(
                                    VisImage(UIUtils.getTextureRegion("bp_completed_check_icon")),
                                ).apply { top().left() },
                            )
                        } else {
                            emptyArray()
                        }

                    // Stack order sets draw order: later actors are drawn over earlier ones, so
                    // the check mark and points label sit above the icon and name.
                    mutableListOf<Actor>(
                        itemIcon,
                        informationTable,
                        requirementPointsLabel,
                        *claimedActors,
                    ).also {
                        // On the last reward, show the final reward Pokemon when the ladder has one
                        if (isLastItem) {
                            // ladderInitData is lateinit, so reaching this branch before it has
                            // been assigned throws. Only the last row swaps the item tooltip for
                            // the Pokemon name tooltip and adds the Pokemon icon on top of the
                            // stack.
                            if (ladderInitData.hasFinalRankedLadderRewardPokemonName()) {
                                UIUtils.setInformationToolTip(
                                    ladderInitData.finalRankedLadderRewardPokemonName,
                                    table,
                                )
                                it.add(
                                    Container(
                                        VisImage(
                                            PokemonUIUtils.getPokemonIcon(
                                                ladderInitData.finalRankedLadderRewardPokemonName,
                                                false,
                                                false,
                                            ),
                                        ),
                                    ),
                                )
                            } else {
                                ItemUIUtils.addItemTooltip(
                                    rewardData.rewardMessage.itemId,
                                    table,
                                )
                            }
                        } else {
                            ItemUIUtils.addItemTooltip(
                                rewardData.rewardMessage.itemId,
                                table,
                            )
                        }
                    }.toTypedArray()
                }
                NetworkProtocol.NetworkMessage.RewardType.REWARD_DONATOR_TOKENS -> {
                    val donatorGemIcon =
                        Container(VisImage(gamePassAssetAtlas.findRegion("donator_gem_icon")))
                    donatorGemIcon.center()
                    val informationTable =
                        Container(
                            UIUtils
                                .getLabel(
                                    "Donator Gems x${rewardData.rewardMessage.quantity}",
                                    "assets/ui/font/fredoka_speech.fnt",
                                    Color.WHITE,
                                ).also { it.setEllipsis(true) },
                        )

                    informationTable.bottom()

                    val claimedActors =
                        if (claimed) {
                            arrayOf(
                                Container(
                                    VisImage(UIUtils.getTextureRegion("bp_completed_check_icon")),
                                ).apply { top().left() },
                            )
                        } else {
                            emptyArray()
                        }

                    // Here the points label comes after the check mark, so it is drawn over it,
                    // unlike the ITEM branch.
                    arrayOf<Actor>(
                        donatorGemIcon,
                        informationTable,
                        *claimedActors,
                        requirementPointsLabel,
                    )
                }

                else -> return table
            }

        // Stacking overlays every actor in one 160 by 160 cell rather than laying them out side by
        // side.
        table.stack(*actors).width(160f).height(160f)

        return table
    }

    // Atlas regions are named after the item without underscores or spaces, in lower case;
    // items without a region show the mystery box
    private fun getItemFromGamePassAtlas(itemId: Int): VisImage {
        // For example, an item named "Rare_Candy" is looked up as the region "rarecandy".
        // Lowercasing with Locale.ENGLISH keeps the result the same under locales whose case rules
        // differ, such as Turkish dotted and dotless i.
        val itemRegion =
            gamePassAssetAtlas.findRegion(
                ItemUIUtils
                    .getItemName(itemId)
                    .replace("_", "")
                    .replace(" ", "")
                    .lowercase(Locale.ENGLISH),
            )
        return if (itemRegion == null) {
            // If "mysterybox" is also absent, findRegion returns null and the image is built with
            // no region.
            VisImage(gamePassAssetAtlas.findRegion("mysterybox"))
        } else {
            VisImage(itemRegion)
        }
    }

    private fun createRankBasedSummaryTable(): VisTable {
        return VisTable()
    }

    private fun createOurPlayerInfoTable(
        playerInfoMessage: NetworkProtocol.NetworkMessage.RankedOurPlayerInfo,
        rank: String,
    ) {
        val yourOwnDataTable =
            VisTable().apply {
                val title =
                    UIUtils.getLabel(
                        localeService.get("your_statistics"),
                        FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 14),
                        DialogColors.SECONDARY_HEADER,
                    )
                add(Container(title))
                    .expand()
                    .top()
                    .center()
                    .row()

                val infoBody = VisTable()

                val font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 10)
                val color = DialogColors.TEXT_PRIMARY

                infoBody.add(
                    UIUtils.getLabel(
                        "${LocaleService.COMMON.get(
                            "rank",
                        )} : $rank",
                        font,
                        color,
                    ),
                ).row()

                infoBody.add(
                    UIUtils.getLabel(
                        "${LocaleService.COMMON.get("ratings")} : ${playerInfoMessage.points}",
                        font,
                        color,
                    ),
                ).row()

                infoBody.add(
                    UIUtils.getLabel(
                        "${LocaleService.COMMON.get("victories")} : ${playerInfoMessage.victories}",
                        font,
                        color,
                    ),
                ).row()

                infoBody.add(
                    UIUtils.getLabel(
                        "${LocaleService.COMMON.get("losses")} : ${playerInfoMessage.loss}",
                        font,
                        color,
                    ),
                ).row()

                infoBody.add(
                    UIUtils.getLabel(
                        "${LocaleService.COMMON.get("loss_streak")} : ${playerInfoMessage.lossStreak}",
                        font,
                        color,
                    ),
                ).row()

                infoBody.add(
                    UIUtils.getLabel(
                        "${LocaleService.COMMON.get("win_streak")} : ${playerInfoMessage.winStreak}",
                        font,
                        color,
                    ),
                ).row()

                // A 4 pixel spacer row separates the title from the statistics.
                add()
                    .height(4f)
                    .row()

                add(infoBody)
                    .expand()
                    .top()
                    .center()
            }

        // ourPlayerDataTable is lateinit and must be assigned before this is called, otherwise it
        // throws.
        ourPlayerDataTable.add(yourOwnDataTable).expand().top()
    }

    private fun createBattleHistoryTable(battleHistoriesList: List<NetworkProtocol.NetworkMessage.BattleHistory>): VisTable {
        return VisTable().also { root ->

            val scrollTable =
                VisTable().also { table ->
                    table
                        .add(createBattleHistoryHeaderRow())
                        .top()
                        .row()

                    table
                        .add()
                        .height(12f)
                        .row()

                    // Anchors rows at the top so a short history does not sit centred inside the
                    // scroll pane.
                    table.top()

                    battleHistoriesList.forEach { battleHistory ->
                        table
                            .add(
                                createHistoryDataRow(
                                    battleHistory,
                                ).apply { top() },
                            ).top()
                            .row()

                        table
                            .add()
                            .height(4f)
                            .top()
                            .row()
                    }
                }

            val scrollPane = UIUtils.getBasicScrollPane(scrollTable)
            // Both axes stay scrollable because the rows add up to 870 wide in a 640 wide pane.
            scrollPane.setScrollingDisabled(false, false)

            with(root) {
                add(createBattleHistoryDropdownTable())
                    .top()
                    .row()

                add()
                    .height(24f)
                    .row()

                V2UI.add2PixelSeparator(
                    this,
                    false,
                )

                add()
                    .height(12f)
                    .row()

                add(scrollPane)
                    .height(320f)
                    .width(640f)

                // Gives the pane scroll focus right away so the mouse wheel scrolls the history
                // without a click first. This needs the dialog to already be on a stage when this
                // runs, otherwise stage is null.
                this@LadderDialog.stage.scrollFocus = scrollPane
            }
        }
    }

    private fun getTauriFont14(): BitmapFont =
        FontManager.getFont(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
        )

    private fun getTauriFont12(): BitmapFont =
        FontManager.getFont(
            "assets/ui/font/Tauri-Regular.ttf",
            12,
        )

    private fun createHistoryDataRow(history: NetworkProtocol.NetworkMessage.BattleHistory): VisTable =
        VisTable().also {
            // A row counts as a victory only when the loser's name equals the opponent's name; any
            // mismatch, including a differing spelling or case, is shown as a loss with the error
            // colour.
            val victory = (history.loserName == history.opponentName)
            val objectColorRef = if (victory) DialogColors.INFO_GREEN else DialogColors.ERROR

            val dateLabel =
                DateTimeProvider
                    .formatToClientDate(history.date)
                    .toPBOLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        14,
                        objectColorRef,
                    ).also { container -> container.setAlignment(Align.center) }

            it.add(dateLabel).width(80f)

            val opponentName =
                UIUtils.getLabel(
                    history.opponentName,
                    getTauriFont14(),
                    objectColorRef,
                )

            opponentName.setEllipsis(true)
            opponentName.setAlignment(Align.center)

            it.add(opponentName).width(100f)

            // The party arrives as one bracketed, comma-separated string, for example "[Pikachu,
            // Eevee]", which becomes the names "Pikachu" and "Eevee" after the brackets are
            // removed and each piece is trimmed. An empty string still splits into one empty name,
            // so one icon lookup is made for "".
            val ourPartyTable =
                VisTable()
                    .also { t ->
                        history.ourParty
                            .also { party ->
                                party
                                    .replace("[", "")
                                    .replace("]", "")
                                    .split(",")
                                    .map { pokemon -> pokemon.trim() }
                                    .map { pokemon ->
                                        PokemonUIUtils.getPokemonIcon(
                                            pokemon,
                                            false,
                                            false,
                                        )
                                    }.forEach { poke ->
                                        t.add(
                                            VisImage(poke),
                                        )
                                    }
                            }
                    }

            it.add(ourPartyTable).width(280f)

            // Parsed the same way as our party; the two blocks must stay in step so both columns
            // read the same string format.
            val opponentPartyTable =
                VisTable()
                    .also { t ->
                        history.opponentParty
                            .also { party ->
                                party
                                    .replace("[", "")
                                    .replace("]", "")
                                    .split(",")
                                    .map { pokemon -> pokemon.trim() }
                                    .map { pokemon ->
                                        PokemonUIUtils.getPokemonIcon(
                                            pokemon,
                                            false,
                                            false,
                                        )
                                    }.forEach { poke ->
                                        t.add(
                                            VisImage(poke),
                                        )
                                    }
                            }
                    }
            it.add(opponentPartyTable).width(280f)

            val resultLabel =
                UIUtils
                    .getLabel(
                        if (victory) localeService.get("victory") else localeService.get("lost"),
                        getTauriFont14(),
                        objectColorRef,
                    ).also { container -> container.setAlignment(Align.center) }

            it.add(resultLabel).width(50f)

            // Duration takes milliseconds, so durationMillis must be in ms; a 95,000 value means
            // 95 seconds.
            val durationLabel =
                UIUtils.getLabel(
                    DurationParser
                        .from(Duration(history.durationMillis))
                        .toString(),
                    getTauriFont14(),
                    objectColorRef,
                )

            durationLabel.setAlignment(Align.center)

            it.add(durationLabel).width(80f)
        }

    private fun createBattleHistoryHeaderRow(): VisTable =
        VisTable().also {
            val font = getTauriFont14()
            val color = DialogColors.SECONDARY_HEADER

            with(it) {
                // Header widths of 80, 100, 280, 280, 50 and 80 must match the cell widths in
                // createHistoryDataRow or the columns will not line up.
                add(
                    UIUtils.getLabel(
                        localeService.get("date"),
                        font,
                        color,
                    ).also { label -> label.setAlignment(Align.center) },
                ).width(80f)

                add(
                    UIUtils.getLabel(
                        localeService.get("opponent"),
                        font,
                        color,
                    ).also { label -> label.setAlignment(Align.center) },
                ).width(100f)
                add(
                    UIUtils
                        .getLabel(
                            localeService.get("our_party"),
                            font,
                            color,
                        ).also { label -> label.setAlignment(Align.center) },
                ).width(280f)
                add(
                    UIUtils
                        .getLabel(
                            localeService.get("opponent_party"),
                            font,
                            color,
                        ).also { label -> label.setAlignment(Align.center) },
                ).width(280f)
                add(
                    UIUtils
                        .getLabel(
                            localeService.get("result"),
                            font,
                            color,
                        ).also { label -> label.setAlignment(Align.center) },
                ).width(50f)
                add(
                    UIUtils
                        .getLabel(
                            localeService.get("duration"),
                            font,
                            color,
                        ).also { label -> label.setAlignment(Align.center) },
                ).width(80f)
                top()
            }
        }

    private fun createPokemonUsageTable(statsList: List<NetworkProtocol.NetworkMessage.CompetitivePokemonUsageStat>): VisTable =
        VisTable().also { root ->
            val scrollTable =
                VisTable().also { scrollTable ->

                    statsList.forEachIndexed { index, pokemonUsageData ->
                        scrollTable
                            .add(createPokemonUsageDataRow(index + 1, pokemonUsageData))
                            .top()
                            .row()

                        scrollTable
                            .add()
                            .height(4f)
                            .top()
                            .row()
                    }
                }

            // Keeps a short list pinned to the top of the 280 tall pane instead of centred.
            scrollTable.top()

            val scrollPane = UIUtils.getBasicScrollPane(scrollTable)

            with(root) {
                add(createPokemonUsageDropDown()).row()
                add(createPokemonUsageHeaderRow()).row()

                add()
                    .height(6f)
                    .row()

                add(scrollPane)
                    .height(280f)
                    .width(640f)
                    .top()
            }
        }

    private fun createPokemonUsageDataRow(
        count: Int,
        pokemonUsageData: NetworkProtocol.NetworkMessage.CompetitivePokemonUsageStat,
    ): VisTable =
        VisTable().also { table ->
            val font = getTauriFont14()
            val colorForHeader = Color.WHITE

            // Rank, name, ability, nature, item, usage, win and times-used cells are 30, 132, then
            // six of 80; any header row must use the same widths.
            table.add(
                UIUtils.getLabel(
                    count.toString(),
                    font,
                    colorForHeader,
                ).also { it.setAlignment(Align.center) },
            ).width(30f)

            with(table) {
                add(
                    VisTable().also {
                        val nameLabel =
                            UIUtils
                                .getLabel(
                                    pokemonUsageData.name,
                                    font,
                                    colorForHeader,
                                ).also { label -> label.setEllipsis(true) }

                        it.add(
                            VisImage(
                                PokemonUIUtils.getPokemonIcon(
                                    pokemonUsageData.name,
                                    false,
                                    false,
                                ),
                            ),
                        )

                        it.add(nameLabel).width(80f)
                    },
                ).width(132f)
                add(
                    UIUtils
                        .getLabel(
                            pokemonUsageData.ability,
                            font,
                            colorForHeader,
                        ).also { it.setAlignment(Align.center) },
                ).width(80f)
                add(
                    UIUtils
                        .getLabel(
                            pokemonUsageData.nature,
                            font,
                            colorForHeader,
                        ).also { it.setAlignment(Align.center) },
                ).width(80f)
                add(
                    UIUtils
                        .getLabel(
                            if (pokemonUsageData.hasItem()) {
                                pokemonUsageData.item
                            } else {
                                "-"
                            },
                            font,
                            colorForHeader,
                        ).also { it.setAlignment(Align.center) }
                        .also { it.setEllipsis(true) },
                ).width(80f)
                add(
                    UIUtils
                        .getLabel(
                            pokemonUsageData.usagePercent.toString(),
                            font,
                            colorForHeader,
                        ).also { it.setAlignment(Align.center) },
                ).width(80f)
                add(
                    UIUtils
                        .getLabel(
                            pokemonUsageData.winPercent.toString(),
                            font,
                            colorForHeader,
                        ).also {
                            it.setAlignment(Align.center)
                        },
                ).width(80f)
                add(
                    UIUtils
                        .getLabel(
                            pokemonUsageData.timesUsed.toString(),
                            font,
                            colorForHeader,
                        ).also { it.setAlignment(Align.center) },
                ).width(80f)
            }
        }

    /**
     * Formats with padding on, so hours and minutes are zero-padded. For example, 90,060,000 ms
     * gives "1:1:01", shown as "1 days, 1 hours and 01 minutes". Days are not capped, so 40 days
     * prints as "40".
     */
    private fun toResetRewardString(duration: Duration): String {
        return DurationFormatUtils
            .formatDuration(
                duration.millis,
                "d:H:mm",
                true,
            ).split(":")
            .run { "${this[0]} days, ${this[1]} hours and ${this[2]} minutes" }
    }

    companion object {
        /**
         * Shared by every dialog instance; keys such as "victory", "lost" and "date" are looked up
         * in the "ranked" bundle, while rank and streak labels use the common bundle.
         */
        private val localeService = LocaleService.of("ranked")
    }
}
