/*
 * Shows the Battle Frontier panel inside a challenge dialog. createContent attaches a reusable
 * inner table holding a loading label. onShow sends a view request over TCP.
 * handleBattleFrontierResponse, called from outside once the reply arrives, refills that same
 * table with status, progress and a scrollable grid of weekly restrictions. createContent must run
 * before the response is handled, or the refilled table is never attached to the dialog.
 */
package com.jalvera.game.client.ui.dialogs.tutorials

import com.badlogic.gdx.scenes.scene2d.Stage
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.util.TimeUtils
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.toPBOLabel

/**
 * Content provider for Battle Frontier challenges with weekly rules display.
 */
class BattleFrontierContentProvider(
    stage: Stage,
    contentWidth: Float,
    contentHeight: Float
) : ChallengeContentProvider(stage, contentWidth, contentHeight) {

    private val networkService = ClientModule.getInstance(NetworkService::class.java)
    private val messageFactory = ClientModule.getInstance(MessageFactory::class.java)
    
    /**
     * Both the loading placeholder and the response layout are built into this table. It is added
     * to the dialog container once and then refilled in place, so the response handler needs no
     * reference to the outer container.
     */
    private var contentContainer = VisTable()

    override fun createContent(container: VisTable, challengeInfo: ChallengeInfo?) {
        // Clearing the outer container first means a repeated createContent call does not stack a
        // second separator or a second copy of the inner table.
        container.clear()
        V2UI.add2PixelSeparator(container, false).row()
        
        contentContainer.clear()
        val loadingLabel = LocaleService.COMMON["loading"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
        contentContainer.add(loadingLabel).center().pad(20f)
        
        container.add(contentContainer).width(contentWidth).height(contentHeight).top()
    }

    override fun onShow() {
        // This only sends the request and does not wait for the reply. The loading label stays
        // until handleBattleFrontierResponse is invoked.
        networkService.sendTcp(messageFactory.getBattleFrontierViewRequestMessage())
    }

    override fun dispose() {
        contentContainer.clear()
    }

    fun handleBattleFrontierResponse(message: NetworkProtocolV2.NetworkMessageV2.BattleFrontierViewResponseMessage) {
        // Clearing drops the loading label or a previous response's layout, so each response
        // rebuilds the panel instead of appending to it.
        contentContainer.clear()
        contentContainer.top()
        contentContainer.pad(10f)

        val titleLabel = LocaleService.COMMON["battle_frontier"].toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE)
        contentContainer.add(titleLabel).left().padBottom(10f).row()
        V2UI.add2PixelSeparator(contentContainer, false).padBottom(8f).row()

        val statusTable = VisTable()
        statusTable.left()
        
        // When the challenge is unavailable, the remaining time is appended only if the message
        // carries the optional cooldown field. Without it, only the cooldown label appears.
        if (message.available) {
            val statusLabel = LocaleService.COMMON["ready"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.READY)
            statusTable.add(statusLabel).left()
        } else {
            val statusLabel = LocaleService.COMMON["in_cooldown"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.LOCKED)
            statusTable.add(statusLabel).left().padRight(5f)
            if (message.hasCooldownMillis()) {
                val cooldownText = TimeUtils.formatCooldownCompact(message.cooldownMillis)
                val timeLabel = "($cooldownText)".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.LOCKED)
                statusTable.add(timeLabel).left()
            }
        }
        contentContainer.add(statusTable).left().padBottom(8f).row()

        val progressTable = VisTable()
        progressTable.left()
        
        // A completed challenge hides level and wins entirely. The 20 in the wins text is fixed in
        // the client rather than read from the message.
        if (message.completed) {
            val completedLabel = LocaleService.COMMON["completed"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.READY)
            progressTable.add(completedLabel).left()
        } else {
            val levelLabel = "Level: ${message.currentLevel}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
            val winsLabel = "Wins: ${message.consecutiveWins}/20".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
            progressTable.add(levelLabel).left().padRight(15f)
            progressTable.add(winsLabel).left()
        }
        
        contentContainer.add(progressTable).left().padBottom(12f).row()
        V2UI.add2PixelSeparator(contentContainer, false).padBottom(8f).row()

        val rulesTitleLabel = LocaleService.COMMON["weekly_restrictions"].toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE)
        contentContainer.add(rulesTitleLabel).left().padBottom(8f).row()

        val restrictionsTable = VisTable()
        restrictionsTable.top().left()
        
        // The header and each data row are separate tables. Their cell widths (60, 110, 110, 220,
        // with 8-pixel spacer cells) must stay identical, or the columns will not line up.
        val headerTable = VisTable()
        headerTable.add(LocaleService.COMMON["level"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.HIGHLIGHT)).width(60f).left()
        headerTable.add().width(8f)
        headerTable.add(LocaleService.COMMON["banned_type"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.HIGHLIGHT)).width(110f).left()
        headerTable.add().width(8f)
        headerTable.add(LocaleService.COMMON["required_type"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.HIGHLIGHT)).width(110f).left()
        headerTable.add().width(8f)
        headerTable.add(LocaleService.COMMON["banned_pokemon"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.HIGHLIGHT)).width(220f).left()
        restrictionsTable.add(headerTable).left().row()
        
        V2UI.add2PixelSeparator(restrictionsTable, false).padTop(4f).padBottom(4f).row()

        // Each restriction becomes one row, in the order received. An empty list leaves only the
        // header and its separator.
        message.restrictionsList.forEach { restriction ->
            val rowTable = VisTable()
            val levelLabel = "${restriction.level}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
            rowTable.add(levelLabel).width(60f).left()
            rowTable.add().width(8f)
            val bannedTypeLabel = restriction.bannedType.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.LOCKED)
            rowTable.add(bannedTypeLabel).width(110f).left()
            rowTable.add().width(8f)
            val requiredTypeLabel = restriction.requiredType.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.READY)
            rowTable.add(requiredTypeLabel).width(110f).left()
            rowTable.add().width(8f)
            
            val pokemonTable = VisTable()
            pokemonTable.left()
            
            // Each banned Pokédex number becomes a 40×40 icon in a single unwrapped row. With the
            // 4-pixel right padding each icon takes 44 pixels, so five icons fill the 220-pixel
            // cell (5 × 44).
            if (restriction.bannedPokemonCount > 0) {
                restriction.bannedPokemonList.forEach { pokedex ->
                    val spriteDrawable = PokemonUIUtils.getPokemonIcon(pokedex, false, false)
                    val spriteImage = VisImage(spriteDrawable)
                    spriteImage.setSize(40f, 40f)
                    pokemonTable.add(spriteImage).size(40f, 40f).padRight(4f)
                }
            } else {
                val noneLabel = LocaleService.COMMON["none"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_SECONDARY)
                pokemonTable.add(noneLabel).left()
            }
            
            rowTable.add(pokemonTable).width(220f).left()
            
            restrictionsTable.add(rowTable).left().padTop(6f).row()
        }

        // Only the restrictions grid scrolls, while the title, status and progress above it stay
        // fixed. Its size is contentWidth − 20 by contentHeight − 60, so a 600×400 content area
        // gives a 580×340 scroll pane.
        val scrollPane = V2UI.getScrollPane(restrictionsTable)
        contentContainer.add(scrollPane).width(contentWidth - 20f).height(contentHeight - 60f).padLeft(8f).padRight(8f).row()
    }
}
