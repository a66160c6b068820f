/*
 * Shows the world boss list inside a challenge dialog. createContent attaches a reusable inner
 * table, contentContainer, and puts a loading label in it. onShow sends a TCP request for the
 * rechallengeable world-boss NPCs. handleWorldBossResponse then replaces the loading label with
 * either a no-bosses notice or a scrollable list of rows, each with an idle sprite, name, map name
 * and status. Sprite animations are cached per sprite number in animationMap and disposed both in
 * dispose and when the list group is removed. createContent clears contentContainer, so a response
 * handled before it is wiped and replaced by the loading label.
 */
package com.jalvera.game.client.ui.dialogs.tutorials

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.ObjectMap
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.MapsMetadataLoader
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
 * Handles the display logic for world boss content within the challenge dialog.
 * This provider is responsible for fetching data and managing the UI state.
 */
class WorldBossContentProvider(stage: Stage, contentWidth: Float, contentHeight: Float) : ChallengeContentProvider(stage, contentWidth, contentHeight) {

    /**
     * These services are looked up from ClientModule once, when the provider is constructed.
     */
    private val networkService: NetworkService = ClientModule.getInstance(NetworkService::class.java)
    private val messageFactory: MessageFactory = ClientModule.getInstance(MessageFactory::class.java)
    private val mapsMetadataProvider: MapMetadataProvider = ClientModule.getInstance(MapMetadataProvider::class.java)

    /**
     * Caches one animation per sprite number, so bosses that share a sprite reuse a single
     * animation until dispose or removal of the list group releases them.
     */
    private val animationMap = ObjectMap<Int, ClientNpcAnimation>()
    /**
     * The same instance is attached by createContent and refilled by every response, so only its
     * children change while its place in the dialog stays fixed.
     */
    private var contentContainer: VisTable = VisTable()

    /**
     * Builds only the frame and the loading state; the real list is filled in later, when
     * handleWorldBossResponse is given the server's reply.
     */
    override fun createContent(container: VisTable, challengeInfo: ChallengeInfo?) {
        container.clear()
        V2UI.add2PixelSeparator(container, false).row()

        // Show loading state while fetching data
        contentContainer.clear()
        contentContainer.add(
            LocaleService.COMMON.get("loading")
                .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
        ).center().pad(20f)

        // The size comes from the constructor values, and the list layout below subtracts its
        // margins from these same values.
        container.add(contentContainer).width(contentWidth).height(contentHeight).top()
    }

    override fun onShow() {
        // Request the world boss list from the server.
        val message = messageFactory.getRechallengeableNpcViewMessage(NetworkProtocolV2.NetworkMessageV2.NpcCategory.WORLD_BOSS)
        // This only sends the request and does not wait; the list is built when the response
        // reaches handleWorldBossResponse.
        networkService.sendTcp(message)
    }

    override fun dispose() {
        // Each cached animation is disposed before the map is cleared, because clearing alone
        // would drop the references without releasing their resources.
        animationMap.forEach { entry ->
            entry.value.dispose()
        }
        animationMap.clear()
        contentContainer.clear()
    }

    /**
     * Replaces the loading state with the world boss list from the server's response.
     * @param message The server's response message.
     */
    fun handleWorldBossResponse(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        // Clearing first removes the loading label or an earlier list, so repeated responses
        // replace the content instead of stacking it.
        contentContainer.clear()

        // An empty list shows a notice rather than a table that would hold only its header.
        if (message.npcsListList.isEmpty()) {
            showNoWorldBossesMessage()
        } else {
            showWorldBossContent(message)
        }
    }

    private fun showNoWorldBossesMessage() {
        val warningLabel = LocaleService.COMMON.get("no_world_bosses")
            .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
        warningLabel.setWrap(true)
        warningLabel.setAlignment(Align.center)
        // The width is contentWidth minus 40, matching the 20 padding on each side, so the wrapped
        // text stays inside the container.
        contentContainer.add(warningLabel).width(contentWidth - 40).center().expand().pad(20f)
    }

    private fun showWorldBossContent(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        contentContainer.top()
        contentContainer.pad(10f)

        // Title
        val titleLabel = LocaleService.COMMON.get("world_bosses")
            .toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE)
        contentContainer.add(titleLabel).left().padBottom(10f).row()

        V2UI.add2PixelSeparator(contentContainer, false).padBottom(8f).row()

        // Create data table
        val worldBossDataTable = object : FlowGroup(true) {
            // Removing the list from its parent disposes every cached animation and clears
            // animationMap, so a later response creates fresh animations for sprites already seen.
            override fun remove(): Boolean {
                val removed = super.remove()
                animationMap.forEach { entry -> entry.value.dispose() }
                animationMap.clear()
                return removed
            }
        }

        // Create table header
        val headerTable = VisTable()
        // The header and each boss row are separate tables, so their columns line up only through
        // the fixed widths set here and in the row code, and changing one needs a matching change
        // in the other.
        headerTable.add().width(66f) // Icon space
        val nameHeader = LocaleService.COMMON.get("name")
            .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.HIGHLIGHT)
        nameHeader.setAlignment(Align.center)
        headerTable.add(nameHeader).width(150f)
        headerTable.add().width(8f)

        val mapHeader = LocaleService.COMMON.get("map")
            .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.HIGHLIGHT)
        mapHeader.setAlignment(Align.center)
        headerTable.add(mapHeader).width(150f)
        headerTable.add().width(8f)

        val statusHeader = LocaleService.COMMON.get("status")
            .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.HIGHLIGHT)
        statusHeader.setAlignment(Align.center)
        headerTable.add(statusHeader).width(120f)

        // FlowGroup(true) lays its actors out vertically, so the header is the first row and the
        // boss rows follow it in response order.
        worldBossDataTable.addActor(headerTable)

        // Add table data
        message.npcsListList.forEach { worldBoss ->
            if (!animationMap.containsKey(worldBoss.spriteNum)) {
                // An animation is created only for a sprite number that is not yet cached. For
                // example, bosses with sprites 5, 5 and 7 create two animations.
                animationMap.put(
                    worldBoss.spriteNum,
                    AnimationFactory.forClientNpc(
                        worldBoss.spriteNum,
                        NetworkProtocol.NetworkMessage.Direction.DOWN
                    )
                )
            }
            // The lookup always finds an entry, because a missing one was put just above; only the
            // downward-facing idle frame is shown.
            val idleSprite: TextureRegion = animationMap[worldBoss.spriteNum].getIdleFrame(NetworkProtocol.NetworkMessage.Direction.DOWN)

            val dataTable = VisTable()
            dataTable.add(Container(VisImage(idleSprite))).size(64f)
            dataTable.add().width(8f)

            val nameLabel = worldBoss.championName.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
            nameLabel.setAlignment(Align.center)
            // Ellipsis together with the fixed 150 width cuts long names short instead of widening
            // the row.
            nameLabel.setEllipsis(true)
            dataTable.add(nameLabel).width(150f)
            dataTable.add().width(8f)

            // Get the map name from the map metadata provider using the mapId.
            val mapMetaData: MapsMetadataLoader.MapMetaData? = mapsMetadataProvider.get(worldBoss.mapId)
            // A map id the provider does not know falls back to the "unknown_rarity" text, the
            // same key the status cell uses for unrecognised statuses.
            val mapName = mapMetaData?.name ?: LocaleService.COMMON.get("unknown_rarity")
            val mapLabel = mapName.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
            mapLabel.setAlignment(Align.center)
            mapLabel.setEllipsis(true)
            dataTable.add(mapLabel).width(150f)
            dataTable.add().width(8f)

            // Status cell
            val statusCell = when (worldBoss.status) {
                // Each status builds its own small table, so the cooldown case can stack a second
                // line while every case still fills the same 120-wide cell.
                NetworkProtocolV2.NetworkMessageV2.ChampionStatus.AVAILABLE -> {
                    val readyLabel = LocaleService.COMMON.get("ready")
                        .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.READY)
                    readyLabel.setAlignment(Align.center)
                    VisTable().apply { add(readyLabel).center() }
                }
                NetworkProtocolV2.NetworkMessageV2.ChampionStatus.COOLDOWN -> {
                    VisTable().apply {
                        val cooldownLabel = LocaleService.COMMON.get("in_cooldown")
                            .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.LOCKED)
                        cooldownLabel.setAlignment(Align.center)
                        add(cooldownLabel).center().row()

                        // The timer line is added only when the message carries a cooldown value;
                        // otherwise the cooldown label stands alone.
                        if (worldBoss.hasCooldownMillis()) {
                            // The remaining time is formatted once, when the row is built, and
                            // nothing here refreshes it, so it shows the value from the response.
                            val cooldownText = TimeUtils.formatCooldownCompact(worldBoss.cooldownMillis)
                            val timerLabel = cooldownText.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.LOCKED)
                            timerLabel.setAlignment(Align.center)
                            add(timerLabel).center().padTop(2f)
                        }
                    }
                }
                NetworkProtocolV2.NetworkMessageV2.ChampionStatus.NOT_AVAILABLE -> {
                    val notAvailableLabel = LocaleService.COMMON.get("not_available")
                        .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.DISABLED)
                    notAvailableLabel.setAlignment(Align.center)
                    VisTable().apply { add(notAvailableLabel).center() }
                }
                else -> {
                    // Any status other than the three handled above shows the unknown text in the
                    // disabled colour.
                    val unknownLabel = LocaleService.COMMON.get("unknown_rarity")
                        .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.DISABLED)
                    unknownLabel.setAlignment(Align.center)
                    VisTable().apply { add(unknownLabel).center() }
                }
            }
            dataTable.add(statusCell).width(120f)
            worldBossDataTable.addActor(dataTable)
        }

        // Wrap the table in a scrollpane
        val dataScrollPane = V2UI.getScrollPane(worldBossDataTable)
        // With these three settings the pane scrolls only vertically, has no overscroll bounce and
        // keeps its scroll bars always visible.
        dataScrollPane.setOverscroll(false, false)
        dataScrollPane.setFadeScrollBars(false)
        dataScrollPane.setScrollingDisabled(true, false)
        // Scroll focus lets mouse-wheel input scroll the list without the user clicking it first.
        stage.scrollFocus = dataScrollPane

        // The width is contentWidth minus 20, with 8 padding on each side, and the height is
        // contentHeight minus 60, leaving that space for the title, separator and padding above.
        contentContainer.add(dataScrollPane).width(contentWidth - 20f).height(contentHeight - 60f).padLeft(8f).padRight(8f).row()
    }
}
