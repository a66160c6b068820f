/*
 * Builds a popup window showing crew wars statistics from one server response message, and adds
 * itself to the given stage during construction. The init block asks createCrewWarsStatsDialog for
 * a single VisTable, then pads, titles, styles and packs the window around it. That table stacks,
 * top to bottom, a mode and battle tier heading, a list of which crew holds each map base, and a
 * scrollable points table. Row colours come from the companion palette: base rows are coloured by
 * hard point activity, and leaderboard rows by position.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.battle.BattleTier
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.toPBOLabel

/**
 * Only the metadata provider is kept as a property, because base rows read map names from it; the
 * stage and message are used only during init.
 */
class CrewWarsDialog(
    gameStage: Stage,
    message: NetworkProtocol.NetworkMessage.CrewWarsStatsResponseMessage,
    private val mapsMetadataProvider: MapMetadataProvider
) : PBOWindow() {

    init {
        // Set up the dialog content
        background = V2UI.getBackgroundForDialogsWithTint()
        val content = createCrewWarsStatsDialog(message)

        // Set size
        setSize(600f, 600f)
        add(content).padTop(12f).grow().fill().width(500f)

        padTop(12f)
        padLeft(10f)
        padRight(10f)
        padBottom(10f)
        addCenteredTitleWithCloseButtonCommon(LocaleService.COMMON.get("cw_leaderboard").toPBOLabel("assets/ui/font/toxigenesis.ttf", 20, V2UI.COLOR_HEADER), -8, 22)
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
        // pack runs after the content, padding and title are in place, so the window takes its
        // final size from their preferred sizes rather than from the earlier setSize call.
        this.pack()
        gameStage.addActor(this)
        closeDialogWhenClickedOutside()
    }

    /**
     * Gold, silver and bronze tint the first three leaderboard positions, while ACTIVE_COLOR and
     * INACTIVE_COLOR apply only to base rows in hard point mode.
     */
    companion object {
        private val TITLE_COLOR = V2UI.OFF_WHITE
        private val HEADER_COLOR = V2UI.OFF_WHITE
        private val ACTIVE_COLOR = Color(0.2f, 0.8f, 0.4f, 1f)
        private val INACTIVE_COLOR = Color(0.8f, 0.8f, 0.8f, 1f)
        private val TABLE_HEADER_COLOR = Color(0.9f, 0.8f, 0.3f, 1f)
        private val ROW_COLOR = Color(0.95f, 0.95f, 0.95f, 1f)
        private val gold = Color(1f, 0.85f, 0.2f, 1f)
        private val silver = Color(0.75f, 0.75f, 0.75f, 1f)
        private val bronze = Color(0.8f, 0.5f, 0.2f, 1f)
    }

    private fun createCrewWarsStatsDialog(
        message: NetworkProtocol.NetworkMessage.CrewWarsStatsResponseMessage
    ): VisTable {
        // The body is one column of rows, and cells holding only a height act as vertical spacers
        // between sections; every cell gets 2 pixels of padding by default.
        val root = VisTable().apply {
            defaults().pad(2f)

            add().height(12f).row()

            val font = "assets/ui/font/Tauri-Regular.ttf"
            // Title section
            add(
                (if (message.isHardPoint) LocaleService.COMMON.get("base_capture_hard_point")
                else LocaleService.COMMON.get("base_capture")).getLabel(
                    font,
                    TITLE_COLOR,
                    16
                )
            ).row()
            add().height(2f).row()
            // The tier heading fills the localized pattern with the BattleTier looked up from
            // message.tierId.
            add(
                LocaleService.COMMON.get("battle_tier", BattleTier.get(message.tierId)).getLabel(
                    font,
                    TITLE_COLOR,
                    16
                )
            ).row()

            add().height(8f).row()
            V2UI.add2PixelSeparator(this, true)
                .growX().width(486f).height(2f).row()

            // Current status table
            val capturedByTable = FlowGroup(true, 2f)
            // The header widths of 240 and 180 match the widths of the map label and the holder
            // name label in each base row below.
            val capturedByHeaderRoot = VisTable().apply {
                add(
                    LocaleService.COMMON.get("cw_map")
                        .getLabel(
                            font,
                            HEADER_COLOR,
                            16
                        ).apply {
                            setAlignment(Align.center)
                        }).width(240f).align(Align.center)
                add(
                    LocaleService.COMMON.get("crew_name")
                        .getLabel(
                            font,
                            HEADER_COLOR,
                            16
                        ).apply {
                            setAlignment(Align.center)
                        })
                    .width(180f).align(Align.center)
            }
            capturedByTable.addActor(capturedByHeaderRoot)

            // The list is converted to a set once, so each base row's membership check is a hash
            // lookup rather than a scan.
            val currentActiveBases = message.currentActiveBasesList.toSet()
            message.crewWarsBaseHolderDataList.forEachIndexed { index, baseHolder ->
                val capturedByRoot = VisTable().apply {
                    // In hard point mode, a base whose mapId is in currentActiveBases gets
                    // ACTIVE_COLOR and any other base gets INACTIVE_COLOR; outside hard point mode
                    // every row uses ROW_COLOR. For example, with isHardPoint true and active
                    // bases {3}, the row for map 3 is green and the row for map 5 is light grey.
                    val colorCode = if (message.isHardPoint) {
                        if (currentActiveBases.contains(baseHolder.mapId)) ACTIVE_COLOR else INACTIVE_COLOR
                    } else {
                        ROW_COLOR
                    }
                    // The display name is looked up in mapsMetadataProvider by the holder's mapId,
                    // and ellipsis keeps long names within the 240 width.
                    add(
                        mapsMetadataProvider[baseHolder.mapId].name.getLabel(
                            font,
                            colorCode
                        ).apply {
                            setAlignment(Align.center)
                            setEllipsis(true)
                        })
                        .width(240f).align(Align.center)
                    add(VisTable().apply {
                            add(baseHolder.holderName.getLabel(
                                font,
                                colorCode
                            ).apply {
                                setAlignment(Align.center)
                                setEllipsis(true)
                            }).width(180f)

                        // Icon id 0 is passed when the holder message carries no crewLogoId.
                        add(
                            PokemonUIUtils.getShuffleIconImage(
                                if (baseHolder.hasCrewLogoId()) baseHolder.crewLogoId
                                else 0
                            )
                        )
                        .height(32f).width(32f)
                    })
                        .width(150f).align(Align.center)
                }
                capturedByTable.addActor(capturedByRoot)
            }

            // Add current status table
            add().height(12f).row()
            add(
                LocaleService.COMMON.get("current_captures").getLabel(
                    font,
                    TITLE_COLOR,
                    16
                )
            ).row()
            add().height(12f).row()
            // Unlike the leaderboard, this list has no scroll pane, so its height grows with the
            // number of base holders.
            add(capturedByTable).maxWidth(460f).row()

            V2UI.add2PixelSeparator(this, false)
                .growX().height(2f).width(486f).row()

            // Add a section header for the table
            add().height(12f).row()
            add(
                LocaleService.COMMON.get("points_table").getLabel(
                    font,
                    TITLE_COLOR,
                    16
                )
            ).row()
            add().height(12f).row()

            // Leaderboard table
            val leaderboardTable = FlowGroup(true, 2f)

            // Header section of the table
            leaderboardTable.addActor(
                createRow(
                    LocaleService.COMMON.get("competition_rank"),
                    LocaleService.COMMON.get("crew_name"),
                    LocaleService.COMMON.get("cw_wins")
                        .getLabel(
                            font,
                            TABLE_HEADER_COLOR,
                            14
                        ).apply {
                            setAlignment(Align.center)
                        },
                    arrayOf(LocaleService.COMMON.get("cw_ties"),
                    LocaleService.COMMON.get("cw_loss"),
                    LocaleService.COMMON.get("cw_points")),
                    color = TABLE_HEADER_COLOR,
                    fontName = font,
                    size = 14
                )
            )

            // Table rows for each crew war stat entry
            val crewWars = message.crewWarsStatsListList

            // Rank is the 1-based position in crewWarsStatsList, so rows keep the message's order.
            // Indexes 0, 1 and 2 become ranks 1, 2 and 3, tinted gold, silver and bronze; from
            // rank 4 on, rows use ROW_COLOR.
            crewWars.forEachIndexed { index, stats ->
                val totalWins =
                    stats.victories.toString().getLabel(
                        font,
                        ROW_COLOR
                    ).apply {
                        setAlignment(Align.center)
                    }
                // Wins go in as a ready-made centred label, matching the header row's third
                // argument, while ties, losses and points go in as plain strings.
                leaderboardTable.addActor(
                    createRow(
                        (index + 1).toString(),
                        stats.crewName,
                        totalWins,
                        arrayOf(stats.ties.toString(),
                        stats.loss.toString(),
                        stats.totalPoints.toString()),
                        color = when (index) {
                            0 -> gold
                            1 -> silver
                            2 -> bronze
                            else -> ROW_COLOR
                        },
                        fontName = font
                    )
                )
            }

            // Scrollable table for the list of crew stats
            val scrollPane = V2UI.getScrollPane(leaderboardTable)
            // The points table is capped at 240 high, so a long list scrolls instead of stretching
            // the window.
            add(scrollPane).height(240f).maxWidth(460f)
                .expandX().fillX()
        }
        return root
    }
}
