/*
 * Shows the Battle Tower panel in a challenge dialog using the same flow as the Frontier panel.
 * createContent puts a loading label into a persistent inner table, and onShow sends a view
 * request over TCP. handleBattleTowerResponse, called from outside when the reply arrives, refills
 * that table. The result lists streak, level and lifetime totals with a derived win rate, then
 * progress toward the next tier. Five rule lines follow; they come from locale keys, not from the
 * message.
 */
package com.jalvera.game.client.ui.dialogs.tutorials

import com.badlogic.gdx.scenes.scene2d.Stage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.toPBOLabel

/**
 * Content provider for Battle Tower challenges.
 * Shows rules and current winstreak information.
 */
class BattleTowerContentProvider(
    stage: Stage,
    contentWidth: Float,
    contentHeight: Float
) : ChallengeContentProvider(stage, contentWidth, contentHeight) {

    private val networkService = ClientModule.getInstance(NetworkService::class.java)
    private val messageFactory = ClientModule.getInstance(MessageFactory::class.java)
    
    /**
     * This table is attached to the dialog once by createContent and later cleared and rebuilt by
     * the response handler, so it must exist before either runs.
     */
    private var contentContainer = VisTable()

    override fun createContent(container: VisTable, challengeInfo: ChallengeInfo?) {
        container.clear()
        
        V2UI.add2PixelSeparator(container, false).row()
        
        contentContainer.clear()
        val loadingLabel = LocaleService.COMMON["loading"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
        contentContainer.add(loadingLabel).center().pad(20f)
        
        container.add(contentContainer).width(contentWidth).height(contentHeight).top()
    }


    /**
     * The request is sent each time the panel is shown. The loading label remains until the
     * response handler replaces it.
     */
    override fun onShow() {
        networkService.sendTcp(messageFactory.getBattleTowerViewRequestMessage())
    }

    override fun dispose() {
        contentContainer.clear()
    }

    fun handleBattleTowerResponse(message: NetworkProtocolV2.NetworkMessageV2.BattleTowerViewResponseMessage) {
        // Clearing removes the loading label. The padding order is top, left, bottom, right, so
        // the left edge gets only 2 pixels.
        contentContainer.clear()
        contentContainer.top().left()
        contentContainer.pad(10f, 2f, 10f, 10f)

        val titleLabel = LocaleService.COMMON["battle_tower"].toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE)
        contentContainer.add(titleLabel).left().padBottom(10f).row()
        V2UI.add2PixelSeparator(contentContainer, false).padBottom(8f).row()

        val statsTable = VisTable()
        statsTable.left()
        
        // Stats are laid out two per row: streak and current level first, then wins and losses.
        // The row() after each second cell starts the next pair.
        val winStreakLabel = "${LocaleService.COMMON["win_streak"]}: ${message.winStreak}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
        val currentLevelLabel = "${LocaleService.COMMON["current_level"]}: ${message.currentNpcLevel}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
        statsTable.add(winStreakLabel).left().padRight(20f)
        statsTable.add(currentLevelLabel).left().row()
        
        val totalWinsLabel = "${LocaleService.COMMON["total_wins"]}: ${message.totalWins}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
        val totalLossesLabel = "${LocaleService.COMMON["total_losses"]}: ${message.totalLosses}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
        statsTable.add(totalWinsLabel).left().padRight(20f).padTop(6f)
        statsTable.add(totalLossesLabel).left().padTop(6f).row()
        
        // The zero check avoids dividing by zero, so a player with no games sees 0.0%. For
        // example, 7 wins and 3 losses give 700 / 10 = 70.0%. Multiplying by 100f first keeps the
        // fraction. The format call uses the default locale, so the decimal separator follows it.
        val totalGames = message.totalWins + message.totalLosses
        val winRate = if (totalGames > 0) (message.totalWins * 100f / totalGames) else 0f
        val winRateText = "%.1f%%".format(winRate)
        val winRateLabel = "${LocaleService.COMMON["win_rate"]}: $winRateText".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
        // colspan(2) lets the win rate span both columns of the two-per-row grid above it.
        statsTable.add(winRateLabel).left().colspan(2).padTop(6f).row()
        
        contentContainer.add(statsTable).left().padBottom(8f).row()
        V2UI.add2PixelSeparator(contentContainer, false).padBottom(8f).row()

        val progressTable = VisTable()
        progressTable.left()
        
        // The word "Level" here is literal English, unlike the localized prefix before it.
        val nextTierLabel = "${LocaleService.COMMON["next_tier"]}: Level ${message.nextTierLevel}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
        val winsNeededLabel = "${LocaleService.COMMON["wins_needed"]}: ${message.winsUntilNextTier}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
        progressTable.add(nextTierLabel).left().row()
        progressTable.add(winsNeededLabel).left().padTop(6f).row()
        
        contentContainer.add(progressTable).left().padBottom(12f).row()
        V2UI.add2PixelSeparator(contentContainer, false).padBottom(8f).row()

        val rulesTable = VisTable()
        rulesTable.top().left()

        // The five rules are fixed bullet lines; nothing in the response message changes which
        // rules appear.
        val rule1 = "• ${LocaleService.COMMON["max_3_pokemon"]}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_SECONDARY)
        val rule2 = "• ${LocaleService.COMMON["no_duplicate_species"]}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_SECONDARY)
        val rule3 = "• ${LocaleService.COMMON["no_ohko_moves"]}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_SECONDARY)
        val rule4 = "• ${LocaleService.COMMON["no_evasion_moves"]}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_SECONDARY)
        val rule5 = "• ${LocaleService.COMMON["no_moody_ability"]}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_SECONDARY)

        rulesTable.add(rule1).left().row()
        rulesTable.add(rule2).left().padTop(4f).row()
        rulesTable.add(rule3).left().padTop(4f).row()
        rulesTable.add(rule4).left().padTop(4f).row()
        rulesTable.add(rule5).left().padTop(4f).row()
        
        // expandX lets the rules take the remaining width. Unlike the Frontier restrictions, they
        // are not placed in a scroll pane.
        contentContainer.add(rulesTable).expandX().left().row()
    }
}
