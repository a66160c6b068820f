/*
 * Builds the hex maniac tab of a challenge dialog. createContent places a separator and a loading
 * label, and onShow sends a rechallengeable-NPC view request for the HEX_MANIAC category.
 * handleHexManiacResponse later swaps the loading label for either an empty-state message or a
 * scrollable list. contentContainer is the one table all these steps share, and it is cleared
 * before each rebuild, so new rows only show if createContent has already put it into the dialog.
 * NPC animations are cached in animationMap by sprite number and disposed both in dispose() and
 * when the list widget is removed from its parent.
 */
package com.jalvera.game.client.ui.dialogs.tutorials

import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.ObjectMap
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.game.client.entity.player.animation.AnimationFactory
import com.jalvera.game.client.entity.player.animation.ClientNpcAnimation
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.util.TimeUtils
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.toPBOLabel

/**
 * Shows the hex maniac list with sprites, map names and rechallenge status.
 *
 * - Requests the list on show and handles the response
 * - Shows loading/empty states
 * - Cleans up the cached animations on dispose
 */
class HexManiacContentProvider(stage: Stage, contentWidth: Float, contentHeight: Float) : ChallengeContentProvider(stage, contentWidth, contentHeight) {

    /**
     * Services are looked up from ClientModule once, when the provider is constructed, and reused
     * for every request and rebuild.
     */
    private val networkService: NetworkService = ClientModule.getInstance(NetworkService::class.java)
    private val messageFactory: MessageFactory = ClientModule.getInstance(MessageFactory::class.java)
    private val mapsMetadataProvider: MapMetadataProvider = ClientModule.getInstance(MapMetadataProvider::class.java)

    // Track cached animations to handle disposal
    private val animationMap = ObjectMap<Int, ClientNpcAnimation>()

    // Main container for this tab's content
    private var contentContainer = VisTable()

    /**
     * challengeInfo is not read here. The same contentContainer instance is reattached on each
     * call, so a response that arrives later still fills the table now in the dialog.
     */
    override fun createContent(container: VisTable, challengeInfo: ChallengeInfo?) {
        // Clear existing content
        container.clear()

        // Add top separator
        V2UI.add2PixelSeparator(container, false).row()

        // Show loading indicator in the content area
        contentContainer.clear()
        contentContainer.add(LocaleService.COMMON["loading"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY))
            .center()
            .pad(20f)

        // Add content container to main container
        container.add(contentContainer)
            .width(contentWidth)
            .height(contentHeight)
            .top()
    }

    /**
     * Only the request is sent here; the rows are built when the server's reply is passed to
     * handleHexManiacResponse.
     */
    override fun onShow() {
        // Request the updated hex maniac list when this tab is opened
        networkService.sendTcp(messageFactory.getRechallengeableNpcViewMessage(
            NetworkProtocolV2.NetworkMessageV2.NpcCategory.HEX_MANIAC))
    }

    override fun dispose() {
        // Dispose all champion animations to free textures
        animationMap.forEach { entry -> entry.value.dispose() }
        // Emptying the map after disposing means a second dispose, or the FlowGroup's remove
        // override, finds nothing left to dispose again.
        animationMap.clear()

        // Clear UI components
        contentContainer.clear()
    }

    /**
     * Handle hex maniac visibility response from server.
     * Builds the full list from scratch.
     */
    fun handleHexManiacResponse(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        // Clearing first makes each response a full rebuild, so repeated responses never stack
        // duplicate rows or a leftover loading label.
        contentContainer.clear()
        // npcsListList is the protobuf repeated field, so a reply with no NPCs gives an empty list
        // and leads to the empty-state text.
        if (message.npcsListList.isEmpty()) {
            showNoHexManiacsMessage()
        } else {
            showHexManiacContent(message)
        }
    }

    private fun showNoHexManiacsMessage() {
        val warningLabel = LocaleService.COMMON["no_hex_maniacs"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
        warningLabel.setWrap(true)
        // Alignment 1 is libGDX Align.center, so each wrapped line is centred.
        warningLabel.setAlignment(1)
        // The width is contentWidth minus 40, which matches the 20-unit padding on each side.
        contentContainer.add(warningLabel)
            .width(contentWidth - 40f)
            .center()
            .expand()
            .pad(20f)
    }

    private fun showHexManiacContent(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        // Align content to top
        contentContainer.top()
        contentContainer.pad(10f)
        // Add title
        val titleLabel = LocaleService.COMMON["hex_maniacs"].toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE)
        contentContainer.add(titleLabel)
            .left()
            .padBottom(10f)
            .row()
        // Add separator
        V2UI.add2PixelSeparator(contentContainer, false)
            .padBottom(8f)
            .row()
        // Leaving the stage through remove() disposes every cached animation and clears the map,
        // so a later response creates fresh animations.
        val hexManiacDataTable = object : FlowGroup(true) {
            // The result of super.remove() is returned unchanged, and the cached animations are
            // disposed whether or not the group actually had a parent.
            override fun remove(): Boolean {
                val toReturn = super.remove()
                animationMap.forEach { it.value.dispose() }
                animationMap.clear()
                return toReturn
            }
        }
        // Header row for column names
        val header = VisTable()
        // Empty cells stand in for the sprite column and for the 8-wide spacers between the
        // labelled columns.
        header.add().width(66f)
        val nameHeader = LocaleService.COMMON["name"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.HIGHLIGHT)
        nameHeader.setAlignment(1)
        header.add(nameHeader).width(150f)
        header.add().width(8f)
        val mapHeader = LocaleService.COMMON["map"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.HIGHLIGHT)
        mapHeader.setAlignment(1)
        header.add(mapHeader).width(150f)
        header.add().width(8f)
        val statusHeader = LocaleService.COMMON["status"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.HIGHLIGHT)
        statusHeader.setAlignment(1)
        header.add(statusHeader).width(120f)
        // The FlowGroup was built vertical, so the header and each row added after it stack from
        // top to bottom.
        hexManiacDataTable.addActor(header)
        for (championData in message.npcsListList) {
            // Get or create cached animation
            if (!animationMap.containsKey(championData.spriteNum)) {
                // Only one animation is created per distinct spriteNum. For example, three NPCs
                // with sprites 5, 5 and 9 create two animations, and the two sprite-5 rows share
                // one.
                animationMap.put(championData.spriteNum, AnimationFactory.forClientNpc(championData.spriteNum, NetworkProtocol.NetworkMessage.Direction.DOWN))
            }
            val npcAnimation = (animationMap.get(championData.spriteNum))
            // The down-facing idle frame is shown as a still 64x64 image rather than a running
            // animation.
            val atlas = npcAnimation.getIdleFrame(NetworkProtocol.NetworkMessage.Direction.DOWN)
            val row = VisTable()
            row.add(VisImage(atlas))
                .width(64f)
                .height(64f)
            row.add().width(8f)

            // Champion name
            val nameLabel = championData.championName.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
            nameLabel.setAlignment(1) // Center alignment
            // Names wider than the 150-unit column are cut off with an ellipsis instead of
            // widening the row.
            nameLabel.setEllipsis(true)
            row.add(nameLabel).width(150f)
            row.add().width(8f)

            // Map name
            val map = mapsMetadataProvider.get(championData.mapId)
            // If the provider has no metadata for this mapId, get returns null and the
            // "unknown_rarity" text is shown in place of a map name.
            val mapName = map?.name ?: LocaleService.COMMON["unknown_rarity"]
            val mapLabel = mapName.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
            mapLabel.setAlignment(1) // Center alignment
            mapLabel.setEllipsis(true)
            row.add(mapLabel).width(150f)
            row.add().width(8f)

            // Status cell with two-line display for cooldown
            val statusCell = when (championData.status) {
                NetworkProtocolV2.NetworkMessageV2.ChampionStatus.AVAILABLE -> {
                    val label = LocaleService.COMMON["ready"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.READY)
                    label.setAlignment(1)
                    VisTable().apply { add(label).center() }
                }
                NetworkProtocolV2.NetworkMessageV2.ChampionStatus.NOT_AVAILABLE -> {
                    val label = LocaleService.COMMON["not_available"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.DISABLED)
                    label.setAlignment(1)
                    VisTable().apply { add(label).center() }
                }
                // A cooldown NPC gets two lines: the status text, then the remaining time. The
                // time line is added only when the optional cooldownMillis field is present.
                NetworkProtocolV2.NetworkMessageV2.ChampionStatus.COOLDOWN -> {
                    VisTable().apply {
                        val cooldownLabel = LocaleService.COMMON["in_cooldown"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.LOCKED)
                        cooldownLabel.setAlignment(1)
                        add(cooldownLabel).center().row()

                        // Add cooldown time in second row if available
                        if (championData.hasCooldownMillis()) {
                            val cooldownText = TimeUtils.formatCooldownCompact(championData.cooldownMillis)
                            val timeLabel = cooldownText.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.LOCKED)
                            timeLabel.setAlignment(1)
                            add(timeLabel).center().padTop(2f)
                        }
                    }
                }
                else -> {
                    // Any other status value, including enum values this client does not
                    // recognise, shows the same fallback text in the disabled colour.
                    val label = LocaleService.COMMON["unknown_rarity"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.DISABLED)
                    label.setAlignment(1)
                    VisTable().apply { add(label).center() }
                }
            }
            row.add(statusCell).width(120f)

            hexManiacDataTable.addActor(row)
        }
        // Overscroll bounce is turned off and scrollbars stay visible. Only vertical scrolling is
        // allowed, so the fixed-width rows never pan sideways.
        val hexManiacDataScrollPane = V2UI.getScrollPane(hexManiacDataTable)
        hexManiacDataScrollPane.setOverscroll(false, false)
        hexManiacDataScrollPane.setFadeScrollBars(false)
        hexManiacDataScrollPane.setScrollingDisabled(true, false)
        // Giving this pane the stage's scroll focus lets the mouse wheel scroll the list without
        // hovering over it first.
        stage.setScrollFocus(hexManiacDataScrollPane)
        // Add scrollable table directly to content container
        contentContainer.add(hexManiacDataScrollPane)
            .width(contentWidth - 20f)
            .height(contentHeight - 60f)
            .padLeft(8f)
            .padRight(8f)
            .row()
    }

}
