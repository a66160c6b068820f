/*
 * Shows a fishing competition leaderboard popup built once from a leaderboard update message and
 * the competition's start message. The constructor adds a localized title with a close button and
 * a fixed 400 by 466 content table, then packs the window, adds it to the game stage and closes it
 * on outside clicks. The content stacks a wrapped description naming the map, a scrollable list
 * with a header and one row per entry, and a summary of the player's own standing. Fish weights
 * are rounded to three decimals before display.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.toPBOLabel
import java.util.Locale

/**
 * The start message is kept only for the two index thresholds used to color rows. The update
 * message is consumed during construction and not stored.
 */
class FishingCompetitionLeaderboardDialog(
    gameStage: Stage,
    message: NetworkProtocol.NetworkMessage.FishingCompetitionLeaderboardUpdateMessage,
    private val fishingCompetitionMapName: String,
    private val fishingCompStartMessage: NetworkProtocol.NetworkMessage.FishingCompetitionStartedMessage,
) : PBOWindow() {
    init {
        // Set style and background
        this.background = V2UI.getBackgroundForDialogsWithTint()

        addCenteredTitleWithCloseButtonCommon(
                LocaleService.COMMON
                    .get("fishing_competition_leaderboard_title")
                    .toPBOLabel(
                        font = "assets/ui/font/toxigenesis.ttf",
                        size = 20,
                        color = V2UI.COLOR_HEADER,
                    ),
            -8,
            22,
        )
        val eventDetails = createFishingCompetitionDataDialog(message)
        // Fixed cell size, so the packed window keeps the same size however many entries arrive.
        this.add(eventDetails).width(400f).height(466f)
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)

        // Pack to size
        this.pack()

        // Show the window
        gameStage.addActor(this)

        // Close when clicked outside
        closeDialogWhenClickedOutside()
    }

    private fun createFishingCompetitionDataDialog(fishingLeaderboardData: NetworkProtocol.NetworkMessage.FishingCompetitionLeaderboardUpdateMessage): VisTable {
        val masterTable = VisTable()
        // Competition Description Table
        val competitionDetailsTable =
            VisTable().apply {
                add(
                    LocaleService.COMMON.get("heavy_fish_competition_details", fishingCompetitionMapName).getLabel(font = "assets/ui/font/Tauri-Regular.ttf", color = V2UI.OFF_WHITE, size = 14).apply {
                        this.setWrap(true)
                    },
                ).expandX().fillX()
            }

        // The description wraps because its cell fills the table's width. Empty 12-high cells
        // separate it from the title above and the list below.
        masterTable.add().height(12f).row() // Spacer
        masterTable.add(competitionDetailsTable).expandX().fillX().row()
        masterTable.add().height(12f).row() // Spacer
        // A vertical flow group with 2 pixels between rows. The header is its first child, so it
        // scrolls together with the entries.
        val competitionLeaderboardContentWithTitle =
            FlowGroup(true, 2f).apply {
                // Rank, username and weight are passed as strings, while the Pokemon column takes
                // a ready actor: a gold label in the header and an icon in data rows.
                val headerRow =
                    createRow(
                        LocaleService.COMMON.get("competition_rank"),
                        LocaleService.COMMON.get("competition_username"),
                        LocaleService.COMMON.get("competition_pokemon").getLabel(font = "assets/ui/font/Tauri-Regular.ttf", color = Color.GOLD, size = 14).apply {
                            setAlignment(Align.center)
                        },
                        otherLabels =
                            arrayOf(
                                LocaleService.COMMON.get("competition_weight"),
                            ),
                        color = Color.GOLD,
                        fontName = "assets/ui/font/Tauri-Regular.ttf",
                        width = 90f,
                        size = 14,
                    )
                addActor(headerRow)
                // Rows follow dataList order. The shown rank comes from each entry, but the row
                // color is chosen from the list position compared with the start message's
                // rank1SetMaxIndex and rank2SetMaxIndex.
                fishingLeaderboardData.dataList.forEachIndexed { index, leaderboardEntry ->
                    val row =
                        createRow(
                            leaderboardEntry.rank.toString(),
                            leaderboardEntry.username,
                            // Pokemon image container
                            Container<Actor>(VisImage(PokemonUIUtils.getPokemonIcon(leaderboardEntry.fishDexNumber, false, false))),
                            otherLabels =
                                arrayOf(
                                    "${leaderboardEntry.weightOfFish.round()} lbs",
                                ),
                            getCompetitionColorBasedOnIndex(
                                rank1Code = "8CB7FF",
                                index = index,
                                rank1Index = fishingCompStartMessage.rank1SetMaxIndex,
                                rank2Index = fishingCompStartMessage.rank2SetMaxIndex,
                            ),
                            width = 90f,
                            size = 14,
                        )
                    addActor(row)
                }
            }
        // Long leaderboards scroll inside this 400 by 320 pane rather than enlarging the dialog.
        val competitionLeaderboardContentWithoutTitle = V2UI.getScrollPane(competitionLeaderboardContentWithTitle)
        masterTable.add(competitionLeaderboardContentWithoutTitle)
            .width(400f)
            .height(320f)
            .row()
        masterTable.add().height(4f).row()
        val leaveStatusLabel =
            LocaleService.COMMON.get(
                "best_rank_fish",
                fishingLeaderboardData.playerRank,
                "${fishingLeaderboardData.maxFishWeightForPlayer.round()} lbs",
                fishingLeaderboardData.totalFishCaught,
            ).getLabel(font = "assets/ui/font/Tauri-Regular.ttf", color = Color.valueOf("8CB7FF")).apply {
                // Wrapping with center alignment keeps a long localized summary within the table's
                // width instead of widening it.
                this.setWrap(true)
                this.setAlignment(Align.center)
            }
        masterTable.add(leaveStatusLabel)
            .expandX()
            .fillX()
            .row()
        return masterTable
    }

    // Rounds to the given number of decimal places via formatting
    private fun Double.round(decimals: Int = 3): Double = String.format(Locale.ENGLISH, "%.${decimals}f", this).toDouble()
}
