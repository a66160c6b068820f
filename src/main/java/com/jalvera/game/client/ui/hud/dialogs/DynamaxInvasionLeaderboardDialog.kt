/*
 * Builds a popup leaderboard for a dynamax invasion from one update message and adds it to the
 * given stage during construction. createDynamaxRankTable lays out a scrolling column of ranked
 * damage rows above a line showing the player's own damage. It hands the rows to
 * updateLeaderboardContent, which clears its group before refilling it with a header and one row
 * per entry of top100List.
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
import com.jalvera.game.client.ui.dialogs.dynamax.DynamaxInvasionMessageHandler
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.toPBOLabel

class DynamaxInvasionLeaderboardDialog(
    gameStage: Stage,
    message: NetworkProtocol.NetworkMessage.DynamaxLeaderboardUpdateMessage
) : PBOWindow() {

    init {
        // Initialize background
        background = V2UI.getBackgroundForDialogsWithTint()

        // Set up the dialog content
        val content = createDynamaxRankTable(
            message
        )

        // Set the size of the dialog
        setSize(200f, 260f)
        add(content).padTop(12f).grow().fill().height(260f).width(200f)

        // Set padding and title
        padTop(12f)
        padLeft(10f)
        padRight(10f)
        padBottom(10f)
        addCenteredTitleWithCloseButtonCommon(LocaleService.COMMON.get("dynamax_leaderboard").toPBOLabel("assets/ui/font/toxigenesis.ttf", 20, V2UI.COLOR_HEADER), -8, 22)

        // Apply styles
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
        // pack runs after the content, padding and title are added, so the final size comes from
        // their preferred sizes.
        this.pack()

        // Add dialog to the game stage and configure its behavior
        gameStage.addActor(this)
        closeDialogWhenClickedOutside()
    }

    private fun createDynamaxRankTable(
        message: NetworkProtocol.NetworkMessage.DynamaxLeaderboardUpdateMessage
    ): VisTable {
        // Root container for the leaderboard
        val root = VisTable()
        root.add().height(10f).row()

        // FlowGroup to organize leaderboard rows
        val leaderboardContent = FlowGroup(true, 2f)
        val scrollPane = V2UI.getScrollPane(leaderboardContent)

        // The scroll pane is fixed at 200 high, so rows beyond that height scroll; expand and top
        // keep it pinned to the top of any spare space.
        root.add(scrollPane).height(200f).width(260f).expand().top().row()
        root.add().height(12f).row()
        // The label starts with a damage value of 0 and receives message.playerDamage only at the
        // end of this method, after the rows are built.
        val playerDamageLabel = LocaleService.COMMON.get("your_damage", 0).getLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            DynamaxInvasionMessageHandler.dynamaxColorCode
        )
        root.add(playerDamageLabel)

        updateLeaderboardContent(leaderboardContent, message)

        playerDamageLabel.setText(LocaleService.COMMON.get("your_damage", message.playerDamage))
        return root
    }

    private fun updateLeaderboardContent(leaderboardContent: FlowGroup, dynamaxData: NetworkProtocol.NetworkMessage.DynamaxLeaderboardUpdateMessage) {
        // Clearing first leaves the group holding only the header and the rows from this one
        // message, even if it already had rows.
        leaderboardContent.clear()

        // Add header row
        leaderboardContent.addActor(
            createRow(
                LocaleService.COMMON.get("competition_rank"),
                LocaleService.COMMON.get("competition_username"),
                LocaleService.COMMON.get("damage").getLabel("assets/ui/font/Tauri-Regular.ttf", V2UI.OFF_WHITE).apply {
                    setAlignment(Align.center)
                },
                color = V2UI.OFF_WHITE,
                fontName = "assets/ui/font/Tauri-Regular.ttf",
                width = 90f
            )
        )

        // Add rows for each entry
        for (damageData in dynamaxData.top100List) {
            // Each row shows the rank field carried in the message rather than its list position,
            // plus damageDealt passed through the money formatter. The same width of 90 as the
            // header row is passed to createRow.
            leaderboardContent.addActor(
                createRow(
                    damageData.rank.toString(),
                    damageData.damagerName,
                    V2UI.getPBO_MONEY_FORMATTER().format(damageData.damageDealt).getLabel("assets/ui/font/Tauri-Regular.ttf", Color.WHITE).apply {
                        setAlignment(Align.center)
                    },
                    color = Color.WHITE,
                    fontName = "assets/ui/font/Tauri-Regular.ttf",
                    width = 90f
                )
            )
        }
    }
}
