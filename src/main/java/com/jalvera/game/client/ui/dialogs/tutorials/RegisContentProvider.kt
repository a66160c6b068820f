/*
 * Builds the Regis panel in three steps. createContent puts a loading label in a reused inner
 * table. onShow asks the server over TCP for rechallengeable NPCs of category REGIS.
 * handleRegisResponse then replaces the label with either a no-data message or a scrollable list
 * of rows showing sprite, name, map and status. The inner table and an animation cache keyed by
 * sprite number are shared across these calls. Cached animations are disposed either when the list
 * group is removed or in dispose. A response only becomes visible once createContent has placed
 * the inner table in a container.
 */
package com.jalvera.game.client.ui.dialogs.tutorials

import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.ObjectMap
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.ChampionStatus.AVAILABLE
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.ChampionStatus.COOLDOWN
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.ChampionStatus.NOT_AVAILABLE
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.NpcCategory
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
 * Provides content for the Regis panel.
 * Displays a table of Regis champions with their sprite, name,
 * map and current status.
 *
 * @param stage The stage this content belongs to
 * @param contentWidth The width available for content
 * @param contentHeight The height available for content
 */
class RegisContentProvider(
    stage: Stage,
    contentWidth: Float,
    contentHeight: Float
) : ChallengeContentProvider(stage, contentWidth, contentHeight) {

    /**
     * These three dependencies are fetched from ClientModule once, when the provider is
     * constructed, and are used for the request, the request message and map names.
     */
    private val networkService: NetworkService = ClientModule.getInstance(NetworkService::class.java)
    private val messageFactory: MessageFactory = ClientModule.getInstance(MessageFactory::class.java)
    private val mapsMetadataProvider: MapMetadataProvider = ClientModule.getInstance(MapMetadataProvider::class.java)
    /**
     * Keyed by sprite number, so champions that share a sprite share one animation. Entries are
     * owned here and must be disposed through this map, not by the rows that show their frames.
     */
    private val animationMap = ObjectMap<Int, ClientNpcAnimation>()

    /**
     * Both createContent and handleRegisResponse reuse this table and clear it first, so it shows
     * only what the latest call built.
     */
    private var contentContainer: VisTable = VisTable()

    /**
     * Creates the Regis content container, showing a loading message
     * until the server response arrives.
     *
     * @param container The container table to add content to
     * @param challengeInfo The Regis challenge information
     */
    override fun createContent(container: VisTable, challengeInfo: ChallengeInfo?) {
        // Clearing the outer container first keeps repeated calls from stacking a second separator
        // and a second copy of contentContainer.
        container.clear()

        V2UI.add2PixelSeparator(container, false).row()

        contentContainer.clear()

        // Show loading message
        contentContainer.add(
            LocaleService.COMMON["loading"].toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                14,
                DialogColors.TEXT_PRIMARY
            )
        ).center().pad(20f)

        // The inner table takes the whole content area and is anchored to the top, so later
        // content fills from the top down.
        container.add(contentContainer).width(contentWidth).height(contentHeight).top()
    }

    /**
     * The reply is not awaited here. The view changes only when handleRegisResponse is later
     * called with the server's response.
     */
    override fun onShow() {
        // Request Regis data from server
        networkService.sendTcp(messageFactory.getRechallengeableNpcViewMessage(NpcCategory.REGIS))
    }

    override fun dispose() {
        // Each cached animation is disposed before the map is cleared, because clearing alone
        // would only drop the references.
        animationMap.forEach { entry -> entry.value.dispose() }
        animationMap.clear()
        contentContainer.clear()
    }

    /**
     * Handles the server response with Regis data.
     *
     * @param message The response message containing Regis information
     */
    fun handleRegisResponse(message: NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        // Clearing first means a second response replaces the loading label or the earlier list
        // instead of appending to it.
        contentContainer.clear()

        // An empty list shows a localized message instead of a list holding only its header row.
        if (message.npcsListList.isEmpty()) {
            showNoRegisMessage()
        } else {
            showRegisContent(message)
        }
    }

    /**
     * Shows a message when no Regis are available.
     */
    private fun showNoRegisMessage() {
        val warningLabel = LocaleService.COMMON["no_regis"].toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.TEXT_PRIMARY
        )
        warningLabel.setWrap(true)
        warningLabel.setAlignment(Align.center)
        // The width leaves room for the 20 pixel padding on each side. For example, a contentWidth
        // of 400 gives a 360 pixel wrapped, centered label.
        contentContainer.add(warningLabel)
            .width(contentWidth - 40f)
            .center()
            .expand()
            .pad(20f)
    }

    /**
     * Shows the Regis list in a formatted table.
     *
     * @param message The response message containing Regis data
     */
    private fun showRegisContent(message: NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        contentContainer.top()
        contentContainer.pad(10f)

        // Title
        val titleLabel = LocaleService.COMMON["regis"].toPBOLabel(
            "assets/ui/font/toxigenesis.ttf",
            16,
            DialogColors.TITLE
        )
        contentContainer.add(titleLabel).left().padBottom(10f).row()

        V2UI.add2PixelSeparator(contentContainer, false).padBottom(8f).row()

        // Removing the table also disposes every cached animation and clears the map, so a later
        // response builds fresh entries and dispose() does not reach the disposed ones.
        val regisDataTable = object : FlowGroup(true) {
            override fun remove(): Boolean {
                val removed = super.remove()
                animationMap.forEach { entry ->
                    entry.value.dispose()
                }
                animationMap.clear()
                return removed
            }
        }

        // Header row
        val headerTable = VisTable()
        headerTable.add().width(66f) // Sprite column placeholder

        // Header widths of 150, 8, 150, 8 and 120 repeat the widths used in each data row. Each
        // row is its own table and shares no column layout, so these fixed widths are what keep
        // the columns lined up.
        headerTable.add(
            LocaleService.COMMON["name"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.HIGHLIGHT)
                .apply { setAlignment(Align.center) }
        ).width(150f)

        headerTable.add().width(8f)

        headerTable.add(
            LocaleService.COMMON["map"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.HIGHLIGHT)
                .apply { setAlignment(Align.center) }
        ).width(150f)

        headerTable.add().width(8f)

        headerTable.add(
            LocaleService.COMMON["status"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.HIGHLIGHT)
                .apply { setAlignment(Align.center) }
        ).width(120f)

        regisDataTable.addActor(headerTable)

        // Data rows
        message.npcsListList.forEach { regi ->
            // Cache animation
            if (!animationMap.containsKey(regi.spriteNum)) {
                animationMap.put(
                    regi.spriteNum,
                    AnimationFactory.forClientNpc(
                        regi.spriteNum,
                        Direction.DOWN
                    )
                )
            }
            // The lookup cannot miss because the block above has just filled the key. Only the
            // idle frame facing down is shown, so each row displays a still image.
            val sprite = animationMap[regi.spriteNum].getIdleFrame(Direction.DOWN)

            val rowTable = VisTable()

            // Sprite
            rowTable.add(VisImage(sprite)).width(64f).height(64f)
            rowTable.add().width(8f)

            // Name
            val nameLabel = regi.championName.toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                14,
                DialogColors.TEXT_PRIMARY
            ).apply { setAlignment(Align.center); setEllipsis(true) }
            // The ellipsis setting cuts long names at 150 pixels instead of widening the row and
            // breaking column alignment.
            rowTable.add(nameLabel).width(150f)

            rowTable.add().width(8f)

            // Map
            val mapData = mapsMetadataProvider.get(regi.mapId)
            // If the map id has no metadata, the label falls back to the localized
            // "unknown_rarity" string.
            val mapName = mapData?.name ?: LocaleService.COMMON["unknown_rarity"]
            val mapLabel = mapName.toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                14,
                DialogColors.TEXT_PRIMARY
            ).apply { setAlignment(Align.center); setEllipsis(true) }
            rowTable.add(mapLabel).width(150f)

            rowTable.add().width(8f)

            // Status with cooldown if applicable
            val statusCell = when (regi.status) {
                AVAILABLE -> {
                    val label = LocaleService.COMMON["ready"].toPBOLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        14,
                        DialogColors.READY
                    ).apply { setAlignment(Align.center) }
                    VisTable().apply { add(label).center() }
                }

                COOLDOWN -> {
                    val statusTableWithTime = VisTable()

                    val statusLabel = LocaleService.COMMON["in_cooldown"].toPBOLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        14,
                        DialogColors.LOCKED
                    ).apply { setAlignment(Align.center) }
                    statusTableWithTime.add(statusLabel).center().row()

                    // The remaining time appears only when the message carries cooldownMillis.
                    // Otherwise the row shows just the "in_cooldown" label.
                    if (regi.hasCooldownMillis()) {
                        val cooldownText =
                            TimeUtils.formatCooldownCompact(regi.cooldownMillis)
                        val cooldownLabel = cooldownText.toPBOLabel(
                            "assets/ui/font/Tauri-Regular.ttf",
                            12,
                            DialogColors.LOCKED
                        ).apply { setAlignment(Align.center) }
                        statusTableWithTime.add(cooldownLabel).center().padTop(2f)
                    }

                    statusTableWithTime
                }

                NOT_AVAILABLE -> {
                    val label = LocaleService.COMMON["not_available"].toPBOLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        14,
                        DialogColors.DISABLED
                    ).apply { setAlignment(Align.center) }
                    VisTable().apply { add(label).center() }
                }

                else -> {
                    val label = LocaleService.COMMON["unknown_rarity"].toPBOLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        14,
                        DialogColors.DISABLED
                    ).apply { setAlignment(Align.center) }
                    VisTable().apply { add(label).center() }
                }
            }
            rowTable.add(statusCell).width(120f)

            regisDataTable.addActor(rowTable)
        }

        // Disable horizontal scrolling and prevent overscrolling
        val scrollPane = V2UI.getScrollPane(regisDataTable).apply {
            setOverscroll(false, false)
            setFadeScrollBars(false)
            setScrollingDisabled(true, false)
        }
        // Giving this pane the stage's scroll focus sends scroll-wheel input to the list as soon
        // as it is built.
        stage.scrollFocus = scrollPane
        // The height leaves room for the title and separator above it. For example, a
        // contentHeight of 400 gives a 340 pixel scroll area, and the width is narrowed by 20
        // alongside 8 pixels of side padding.
        contentContainer.add(scrollPane)
            .width(contentWidth - 20f)
            .height(contentHeight - 60f)
            .padLeft(8f)
            .padRight(8f)
            .row()
    }
}
