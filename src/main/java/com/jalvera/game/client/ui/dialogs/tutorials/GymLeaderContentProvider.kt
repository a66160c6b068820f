/*
 * Fills the gym-leader tab of a challenge dialog with server data. createContent places a loading
 * label inside the shared contentContainer. onShow sends a TCP request for rechallengeable
 * GYM_LEADER NPCs. handleGymLeaderResponse, given the reply, swaps that label for either a
 * no-leaders message or a scrollable vertical list of rows showing sprite, name, map and status.
 * Idle sprites come from animations cached by sprite number in animationMap, which both dispose()
 * and removal of the list group dispose and clear.
 */
package com.jalvera.game.client.ui.dialogs.tutorials

import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.Align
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
import com.jalvera.game.client.ui.widget.AutoScrollPane
import com.jalvera.game.client.util.TimeUtils
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.toPBOLabel

/**
 * Content provider for the Gym Leaders challenge view
 * Shows the gym leaders that can be re-challenged and their status
 */
class GymLeaderContentProvider(
    stage: Stage,
    contentWidth: Float,
    contentHeight: Float,
) : ChallengeContentProvider(stage, contentWidth, contentHeight) {
    /**
     * Services are looked up from ClientModule when the provider is constructed rather than passed
     * in.
     */
    private val networkService: NetworkService = ClientModule.getInstance(NetworkService::class.java)
    private val messageFactory: MessageFactory = ClientModule.getInstance(MessageFactory::class.java)
    private val mapsMetadataProvider: MapMetadataProvider = ClientModule.getInstance(MapMetadataProvider::class.java)
    /**
     * Cache of NPC animations keyed by sprite number, so leaders sharing a sprite reuse one
     * animation. Entries are disposed and the map cleared on dispose() and when the gym table is
     * removed.
     */
    private val animationMap = ObjectMap<Int, ClientNpcAnimation>()
    /**
     * Kept across calls so the loading label and the later response view occupy the same cell of
     * the outer container; every fill path clears it first.
     */
    private var contentContainer = VisTable()

    override fun createContent(
        container: VisTable,
        challengeInfo: ChallengeInfo?,
    ) {
        // Clearing first lets createContent run again on the same container without stacking a
        // second separator and content cell.
        container.clear()

        // Add separator
        V2UI.add2PixelSeparator(container, false).row()

        // Main content container with loading state
        contentContainer.clear()

        // This placeholder stays until handleGymLeaderResponse clears contentContainer.
        contentContainer
            .add(
                LocaleService.COMMON.get("loading").toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    14,
                    DialogColors.TEXT_PRIMARY,
                ),
            ).center()
            .pad(20f)

        // The response views size their children from these bounds, for example contentWidth - 40
        // for the empty message and contentHeight - 60 for the scroll pane.
        container
            .add(contentContainer)
            .width(contentWidth)
            .height(contentHeight)
            .top()
    }

    /**
     * Only sends the request; nothing appears until the server's reply is passed to
     * handleGymLeaderResponse.
     */
    override fun onShow() {
        // Request gym leader data from server
        networkService.sendTcp(
            messageFactory.getRechallengeableNpcViewMessage(
                NetworkProtocolV2.NetworkMessageV2.NpcCategory.GYM_LEADER,
            ),
        )
    }

    override fun dispose() {
        // Each cached animation is disposed before the map is emptied, so no cached entry is
        // dropped undisposed.
        animationMap.forEach { it.value.dispose() }
        animationMap.clear()
        contentContainer.clear()
    }

    fun handleGymLeaderResponse(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        // Removes the loading label or an earlier response, so a repeated reply replaces the view
        // instead of appending to it.
        contentContainer.clear()

        // An empty NPC list shows the localized notice; any entries build the table.
        if (message.npcsListList.isEmpty()) {
            showNoGymLeadersMessage()
        } else {
            showGymLeaderContent(message)
        }
    }

    private fun showNoGymLeadersMessage() {
        val warningLabel =
            LocaleService.COMMON
                .get("no_gym_leaders")
                .toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    14,
                    DialogColors.TEXT_PRIMARY,
                ).apply {
                    setWrap(true)
                    setAlignment(Align.center)
                }

        // Wrapping needs a fixed width; subtracting 40 matches the 20-pixel padding on each side,
        // e.g. contentWidth 600 gives a 560-wide label.
        contentContainer.add(warningLabel).width(contentWidth - 40f).center().expand().pad(20f)
    }

    private fun showGymLeaderContent(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        // top() and pad(10f) are set on the shared container and stay in effect for later fills as
        // well.
        contentContainer.top()
        contentContainer.pad(10f)

        // Add title
        val titleLabel =
            LocaleService.COMMON
                .get("gym_rebattles")
                .toPBOLabel(
                    "assets/ui/font/toxigenesis.ttf",
                    16,
                    DialogColors.TITLE,
                )
        // The title sits above the scroll pane, so it does not scroll with the rows.
        contentContainer.add(titleLabel).left().padBottom(10f).row()

        // Add separator
        V2UI.add2PixelSeparator(contentContainer, false).padBottom(8f).row()

        // Table for gym data
        val gymDataTable =
            object : FlowGroup(true) {
                // Dispose the NPC animations when the group is removed
                override fun remove(): Boolean {
                    // The group is detached first, then every cached animation is disposed and the
                    // map is emptied.
                    val removed = super.remove()
                    // Disposes every cached animation and clears the map, so a later response
                    // creates fresh animations for the same sprite numbers.
                    animationMap.forEach { it.value.dispose() }
                    animationMap.clear()
                    return removed
                }
            }

        // Header row
        val headerRow = VisTable()
        // Empty cell for sprite column
        headerRow.add().width(66f)

        // Name header
        val nameHeader =
            LocaleService.COMMON.get("name").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                16,
                DialogColors.HIGHLIGHT,
            )
        nameHeader.setAlignment(Align.center)
        // The header column widths (150, 8, 150, 8, 120) match the name, gap, map, gap and status
        // cells of each data row, which keeps the headings above their columns.
        headerRow.add(nameHeader).width(150f)
        headerRow.add().width(8f)

        // Map header
        val mapHeader =
            LocaleService.COMMON.get("map").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                16,
                DialogColors.HIGHLIGHT,
            )
        mapHeader.setAlignment(Align.center)
        headerRow.add(mapHeader).width(150f)
        headerRow.add().width(8f)

        // Status header
        val statusHeader =
            LocaleService.COMMON.get("status").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                16,
                DialogColors.HIGHLIGHT,
            )
        statusHeader.setAlignment(Align.center)
        headerRow.add(statusHeader).width(120f)

        // The header is the first actor in the vertical flow, so it scrolls together with the
        // rows.
        gymDataTable.addActor(headerRow)

        message.npcsListList.forEach { gymLeader ->
            if (!animationMap.containsKey(gymLeader.spriteNum)) {
                // An animation is created only for a sprite number not yet cached; three leaders
                // sharing sprite 12 share one animation.
                animationMap.put(
                    gymLeader.spriteNum,
                    AnimationFactory.forClientNpc(
                        gymLeader.spriteNum,
                        NetworkProtocol.NetworkMessage.Direction.DOWN,
                    ),
                )
            }
            // Only the downward idle frame is shown as a still image; the animation itself is not
            // played here.
            val idleSprite =
                animationMap[gymLeader.spriteNum]
                    .getIdleFrame(NetworkProtocol.NetworkMessage.Direction.DOWN)

            // Row layout is 64x64 sprite, 8 gap, 150 name, 8 gap, 150 map, 8 gap and a 120-wide
            // status cell.
            val row = VisTable()
            row
                .add(
                    VisImage(idleSprite),
                ).width(64f)
                .height(64f)
            row.add().width(8f)

            // Name column
            val nameLabel =
                gymLeader.championName.toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    14,
                    DialogColors.TEXT_PRIMARY,
                )
            nameLabel.setAlignment(Align.center)
            // Names longer than 150 pixels are truncated with an ellipsis instead of widening the
            // row.
            nameLabel.setEllipsis(true)
            row.add(nameLabel).width(150f)

            row.add().width(8f)

            // The metadata lookup may yield null, in which case the localized "unknown_rarity"
            // text is shown as the map name.
            val data = mapsMetadataProvider.get(gymLeader.mapId)
            // Map column
            val mapName = data?.name ?: LocaleService.COMMON.get("unknown_rarity")
            val mapLabel =
                mapName!!.toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    14,
                    DialogColors.TEXT_PRIMARY,
                )
            mapLabel.setAlignment(Align.center)
            mapLabel.setEllipsis(true)
            row.add(mapLabel).width(150f)

            row.add().width(8f)

            // The status picks the cell: AVAILABLE gives a "ready" label, COOLDOWN gives a label
            // plus an optional timer, NOT_AVAILABLE gives a disabled label, and any other value
            // gives the "unknown_rarity" label. Every branch returns a VisTable, so all of them
            // fit the same 120-wide cell.
            val contentCell =
                when (gymLeader.status) {
                    NetworkProtocolV2.NetworkMessageV2.ChampionStatus.AVAILABLE -> {
                        val readyLabel =
                            LocaleService.COMMON.get("ready").toPBOLabel(
                                "assets/ui/font/Tauri-Regular.ttf",
                                14,
                                DialogColors.READY,
                            )
                        readyLabel.setAlignment(Align.center)
                        VisTable().apply {
                            add(readyLabel).center()
                        }
                    }
                    NetworkProtocolV2.NetworkMessageV2.ChampionStatus.COOLDOWN -> {
                        // Show cooldown text and timer
                        val cooldownTable = VisTable()

                        val cooldownLabel =
                            LocaleService.COMMON.get("in_cooldown").toPBOLabel(
                                "assets/ui/font/Tauri-Regular.ttf",
                                14,
                                DialogColors.LOCKED,
                            )
                        cooldownLabel.setAlignment(Align.center)
                        // row() puts the optional timer on its own line beneath the cooldown
                        // label.
                        cooldownTable.add(cooldownLabel).center().row()

                        // Add cooldown timer
                        if (gymLeader.hasCooldownMillis()) {
                            // The text is formatted once, when the row is built, and does not
                            // count down afterwards.
                            val timerText = TimeUtils.formatCooldownCompact(gymLeader.cooldownMillis)
                            val timerLabel =
                                timerText.toPBOLabel(
                                    "assets/ui/font/Tauri-Regular.ttf",
                                    12,
                                    DialogColors.LOCKED,
                                )
                            timerLabel.setAlignment(Align.center)
                            cooldownTable.add(timerLabel).center().padTop(2f)
                        }

                        cooldownTable
                    }
                    NetworkProtocolV2.NetworkMessageV2.ChampionStatus.NOT_AVAILABLE -> {
                        val notAvailableLabel =
                            LocaleService.COMMON.get("not_available").toPBOLabel(
                                "assets/ui/font/Tauri-Regular.ttf",
                                14,
                                DialogColors.DISABLED,
                            )
                        notAvailableLabel.setAlignment(Align.center)
                        // Wrapping the label in a table keeps it centred within the fixed-width
                        // status cell.
                        VisTable().apply {
                            add(notAvailableLabel).center()
                        }
                    }
                    else -> {
                        val unknownLabel =
                            LocaleService.COMMON.get("unknown_rarity").toPBOLabel(
                                "assets/ui/font/Tauri-Regular.ttf",
                                14,
                                DialogColors.DISABLED,
                            )
                        unknownLabel.setAlignment(Align.center)
                        VisTable().apply {
                            add(unknownLabel).center()
                        }
                    }
                }
            row.add(contentCell).width(120f)
            // Each row becomes a separate actor in the vertical flow, beneath the header.
            gymDataTable.addActor(row)
        }

        // The scroll pane wraps the whole flow group, header included.
        val scrollPane: AutoScrollPane = V2UI.getScrollPane(gymDataTable)
        scrollPane.setOverscroll(false, false)
        scrollPane.setFadeScrollBars(false)
        // Horizontal scrolling is turned off and vertical scrolling stays on, so rows scroll only
        // up and down.
        scrollPane.setScrollingDisabled(true, false)
        // Giving the pane stage scroll focus lets the mouse wheel scroll the list without first
        // hovering over it.
        stage.scrollFocus = scrollPane
        // The 60-pixel height cut leaves room for the title and separator, e.g. contentHeight 400
        // gives a 340-high list. The 20-pixel width cut allows for the 8-pixel side paddings.
        contentContainer
            .add(scrollPane)
            .width(contentWidth - 20f)
            .height(contentHeight - 60f)
            .padLeft(8f)
            .padRight(8f)
            .row()
    }
}
