/*
 * Builds a popup window that shows a bug catching competition leaderboard from a server update
 * message. The init block sets the tinted background and title, and adds the content table at a
 * fixed 490 by 466. It then applies close button and nine-patch styling, packs, adds itself to the
 * stage and enables closing on an outside click. The content stacks a wrapped details line naming
 * the map, a scrolling vertical list with a gold header row and one row per leaderboard entry, and
 * a centered line with the player's own standing. Row colors come from the entry index and two
 * thresholds in the competition started message.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.widget.AutoScrollPane
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.toPBOLabel

/**
 * Only the started message and the map name are kept as fields. The update message is read during
 * init and not stored, so the rows are built once per dialog instance.
 */
class BugCompetitionLeaderboardDialog(
    gameStage: Stage,
    message: NetworkProtocol.NetworkMessage.BugCompetitionLeaderboardUpdateMessage,
    private val bugCompetitionMapName: String,
    private val bugCompetitionStartedMessage: NetworkProtocol.NetworkMessage.BugCompetitionStartedMessage
) : PBOWindow() {

    init {
        background = V2UI.getBackgroundForDialogsWithTint()
        val titleLabel = LocaleService.COMMON.get("bug_competition_leaderboard_title")
            .toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                20,
                V2UI.COLOR_HEADER
            )
        addCenteredTitleWithCloseButtonCommon(titleLabel, -8, 22)
        val content = createBugCatchingCompetitionDataDialog(message)
        add(content).width(490f).height(466f)
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
        // Packing here sizes the window from the fixed cell sizes before it is placed on the
        // stage.
        pack()
        gameStage.addActor(this)
        closeDialogWhenClickedOutside()
    }

    private fun createBugCatchingCompetitionDataDialog(
        message: NetworkProtocol.NetworkMessage.BugCompetitionLeaderboardUpdateMessage
    ): VisTable {
        val root = VisTable()
        // A wrapped label breaks lines against its cell width, so the 476 width on both this cell
        // and the outer cell is what lets the map description wrap.
        val bugCatchingDetailsTable = VisTable()
        bugCatchingDetailsTable.add(
            LocaleService.COMMON.get("best_score_bug_catching_competition_details", bugCompetitionMapName)
                .getLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    V2UI.OFF_WHITE,
                    14
                ).apply {
                    setWrap(true)
                }
        ).expandX().width(476f).row()
        root.add(bugCatchingDetailsTable).width(476f).row()
        root.add().height(12f).row()
        // A vertical FlowGroup with 2 pixels between children, so each row added below is stacked
        // under the previous one.
        val competitionLeaderboardContentWithTitle = FlowGroup(true, 2f).apply {
            // The header row goes through the same createRow with the same 90 width and size 14 as
            // the data rows, which keeps its columns aligned with theirs.
            addActor(
                createRow(
                    LocaleService.COMMON.get("competition_rank"),
                    LocaleService.COMMON.get("competition_username"),
                    LocaleService.COMMON.get("competition_pokemon_caught").getLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        Color.GOLD,
                        14
                    ).apply {
                        setAlignment(Align.center)
                    },
                    arrayOf(
                        LocaleService.COMMON.get("competition_balls_used"),
                        LocaleService.COMMON.get("competition_score")
                    ),
                    Color.GOLD,
                    "assets/ui/font/Tauri-Regular.ttf",
                    90f,
                    14
                )
            )
            // Rows follow the order of leaderboardList. The zero-based index, not the rank field,
            // is what is passed with rank1SetMaxIndex and rank2SetMaxIndex to pick the row color.
            for ((index, leaderboardData) in message.leaderboardList.withIndex()) {
                val rowColor = getCompetitionColorBasedOnIndex(
                    "8BB6AA",
                    index,
                    bugCompetitionStartedMessage.rank1SetMaxIndex,
                    bugCompetitionStartedMessage.rank2SetMaxIndex
                )
                // The same rowColor tints the caught count label and is passed for the other
                // columns. This call omits the font, so createRow's default font applies.
                addActor(
                    createRow(
                        leaderboardData.rank.toString(),
                        leaderboardData.username,
                        leaderboardData.totalBugsCaught.toString().getLabel(
                            "assets/ui/font/tc_fonts/tc_default_small.ttf",
                            rowColor
                        ).apply {
                            setAlignment(Align.center)
                        },
                        arrayOf(
                            leaderboardData.totalPokeballsUsed.toString(),
                            leaderboardData.totalScore.toString()
                        ),
                        rowColor,
                        width = 90f,
                        size = 14
                    )
                )
            }
        }

        // The list is capped at a 320 high cell, so entries beyond that scroll instead of growing
        // the dialog.
        val scrollPane: AutoScrollPane = V2UI.getScrollPane(
            competitionLeaderboardContentWithTitle
        )
        root.add(scrollPane).width(490f).height(320f).row()
        root.add().height(4f).row()
        // The three values fill the locale string in the order rank, points, bugs caught.
        val rankLabel = LocaleService.COMMON.get(
            "best_rank_bug",
            message.playerRank,
            message.playerPoints,
            message.totalBugsCaught
        ).getLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            Color.valueOf("8BB6AA")
        ).apply {
            setWrap(true)
            setAlignment(Align.center)
        }
        // expandX and fillX give the wrapped summary the full root width to break lines against.
        root.add(rankLabel)
            .expandX()
            .fillX()
            .row()
        return root
    }
}
