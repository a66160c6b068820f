/*
 * Builds the champion rebattle panel of a challenge dialog in three steps. createContent puts a
 * reusable inner table with a loading label into the given container, onShow asks the server over
 * TCP for the champion category's rechallengeable NPCs, and handleChampionResponse swaps the
 * loading label for a no-champions notice or a scrollable list of sprite, name, map and status
 * rows. Row sprites come from animations cached per sprite number in animationMap. These are
 * released when the list leaves the stage or when the provider is disposed.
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
 * Champion NPCs Challenge Content Provider
 *
 * Provides UI content for Champion NPCs rebattle tracking.
 * Shows a table with champion name, map, and status.
 */
class ChampionContentProvider(
    stage: Stage,
    contentWidth: Float,
    contentHeight: Float
) : ChallengeContentProvider(stage, contentWidth, contentHeight) {

    /**
     * Services are taken from the client injector once, when the provider is constructed, and are
     * shared by every later request and response.
     */
    private val networkService = ClientModule.getInstance(NetworkService::class.java)
    private val messageFactory = ClientModule.getInstance(MessageFactory::class.java)
    private val mapsMetadataProvider = ClientModule.getInstance(MapMetadataProvider::class.java)

    /**
     * Keyed by sprite number, so champions that share a sprite share one animation; entries must
     * be disposed before the map is cleared.
     */
    private val animationMap = ObjectMap<Int, ClientNpcAnimation>()
    /**
     * Created once and reused, so each method that fills it clears it first;
     * handleChampionResponse writes into it even when it is not in the visible container.
     */
    private var contentContainer: VisTable = VisTable()

    /**
     * The response arrives later, so this only lays out the frame and a loading placeholder that
     * handleChampionResponse replaces.
     */
    override fun createContent(container: VisTable, challengeInfo: ChallengeInfo?) {
        // Clears the outer container so that showing this provider again does not stack a second
        // separator and content table.
        container.clear()

        // Add top separator
        V2UI.add2PixelSeparator(container, false)
            .row()

        // Initialize content container
        contentContainer.clear()

        // Show loading message initially
        contentContainer.add(
            LocaleService.COMMON.get("loading").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                14,
                DialogColors.TEXT_PRIMARY
            )
        )
            .center()
            .pad(20f)

        // Add content container to layout
        container.add(contentContainer)
            .width(contentWidth)
            .height(contentHeight)
            .top()
    }

    /**
     * Nothing is drawn here; the reply is rendered only when handleChampionResponse is called with
     * it.
     */
    override fun onShow() {
        // Request champion data from server
        networkService.sendTcp(messageFactory.getRechallengeableNpcViewMessage(
            NetworkProtocolV2.NetworkMessageV2.NpcCategory.CHAMPION
        ))
    }

    /**
     * Called by the base onHide, so switching away from this challenge releases every cached
     * animation.
     */
    override fun dispose() {
        // Dispose all animations
        animationMap.forEach { entry ->
            entry.value.dispose()
        }
        // Clearing after disposing means a later response builds new animations instead of reading
        // disposed ones from the map.
        animationMap.clear()

        // Clear content container
        contentContainer.clear()
    }

    /**
     * Handle champion data response from server
     */
    fun handleChampionResponse(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        // Removes the loading label or a previous list; removing a previous list also runs its
        // remove override, which releases the old animations.
        contentContainer.clear()

        // Check if the response lists any champions
        if (message.npcsListList.isEmpty()) {
            // Show informational warning
            showNoChampionsMessage()
        } else {
            // Show champion list with statuses
            showChampionContent(message)
        }
    }

    /**
     * Show "You don't have any Champions" informational message
     */
    private fun showNoChampionsMessage() {
        // Show informational warning message
        val warningLabel = LocaleService.COMMON.get("no_champions").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.TEXT_PRIMARY
        )
        // Wrapping needs the fixed cell width set below, 40 less than contentWidth, so a long
        // localized notice breaks into lines.
        warningLabel.setWrap(true)
        warningLabel.setAlignment(com.badlogic.gdx.utils.Align.center)
        // expand lets the cell take the free space, so the centered notice sits in the middle of
        // the panel.
        contentContainer.add(warningLabel)
            .width(contentWidth - 40f)
            .center()
            .expand()
            .pad(20f)
    }

    /**
     * Show the champion content with status table
     */
    private fun showChampionContent(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        // The list is anchored to the top, so a short list does not float in the middle of the
        // fixed-height content table.
        contentContainer.top()
        contentContainer.pad(10f)

        // Info label
        contentContainer.add(LocaleService.COMMON.get("champions").toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE)).left().padBottom(10f).row()

        // The header is built inside the scrolled group, so it scrolls away with the rows.
        V2UI.add2PixelSeparator(contentContainer, false)
            .padBottom(8f)
            .row()

        // Removing the list from the stage disposes the animations and clears animationMap, so a
        // later response creates fresh animations instead of reusing disposed ones.
        val championDataTable = object : FlowGroup(true) {
            // Runs whenever the group is detached, for example by contentContainer.clear() in
            // handleChampionResponse or dispose.
            override fun remove(): Boolean {
                // The group is detached from its parent before the textures behind its images are
                // released; the result tells whether it had a parent.
                val remove = super.remove()
                animationMap.forEach {
                    it.value.dispose()
                }
                animationMap.clear()
                return remove
            }
        }

            // Header row
            val headerRow = VisTable().apply {
                // Empty space for image column
                add().width(66f)

                // Name column
                val nameLabel = LocaleService.COMMON.get("name").toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    16,
                    DialogColors.HIGHLIGHT,
                )
                nameLabel.setAlignment(com.badlogic.gdx.utils.Align.center)
                add(nameLabel).width(150f)
                add().width(8f) // Space

                // Map column
                val mapLabel = LocaleService.COMMON.get("map").toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    16,
                    DialogColors.HIGHLIGHT,
                )
                mapLabel.setAlignment(com.badlogic.gdx.utils.Align.center)
                add(mapLabel).width(150f)
                add().width(8f) // Space

                // Status column
                val statusLabel = LocaleService.COMMON.get("status").toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    16,
                    DialogColors.HIGHLIGHT,
                )
                statusLabel.setAlignment(com.badlogic.gdx.utils.Align.center)
                add(statusLabel).width(120f)
            }
            // The group flows vertically, so the header is stacked above the rows in the order
            // they are added.
            championDataTable.addActor(headerRow)

            // One row per champion
            message.npcsListList.forEach { champion ->
                if (!animationMap.containsKey(champion.spriteNum)) {
                    // Only the first champion with a given sprite number creates an animation; for
                    // sprites 12, 12 and 40, two animations are built.
                    animationMap.put(
                        champion.spriteNum,
                        AnimationFactory.forClientNpc(champion.spriteNum, NetworkProtocol.NetworkMessage.Direction.DOWN)
                    )
                }
                val animation = animationMap.get(champion.spriteNum)
                // Each row shows a single still idle frame facing down, not a running animation.
                val sprite = animation.getIdleFrame(NetworkProtocol.NetworkMessage.Direction.DOWN)
                // Row widths are a 64 image, 8 spacer, 150 name, 8 spacer, 150 map, 8 spacer and
                // 120 status, 508 in all.
                val row = VisTable().apply {
                    val image = VisImage(sprite)
                    add(image).width(64f).height(64f)
                    add().width(8f) // Space

                    // Name
                    val nameLabel = champion.championName.toPBOLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        14,
                        DialogColors.TEXT_PRIMARY
                    )
                    nameLabel.setAlignment(com.badlogic.gdx.utils.Align.center)
                    // With ellipsis set, names wider than the 150 cell are cut short instead of
                    // widening the row.
                    nameLabel.setEllipsis(true)
                    add(nameLabel).width(150f)
                    add().width(8f) // Space

                    // Map
                    val mapData = mapsMetadataProvider.get(champion.mapId)
                    // When the metadata provider returns null for the map id, the localized
                    // "unknown_rarity" text is shown instead.
                    val mapName = mapData?.name ?: LocaleService.COMMON.get("unknown_rarity")
                    val mapLabel = mapName.toPBOLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        14,
                        DialogColors.TEXT_PRIMARY
                    )
                    mapLabel.setAlignment(com.badlogic.gdx.utils.Align.center)
                    mapLabel.setEllipsis(true)
                    add(mapLabel).width(150f)
                    add().width(8f) // Space

                    // Each branch assigns statusCell, so it can be added after the when; the
                    // cooldown branch builds its labels directly.
                    val statusCell: VisTable
                    val statusText: String
                    // Each status gets its own localized text and color; any value not listed
                    // falls to the else branch.
                    when (champion.status) {
                        NetworkProtocolV2.NetworkMessageV2.ChampionStatus.AVAILABLE -> {
                            statusText = LocaleService.COMMON.get("ready")
                            statusCell = VisTable().apply {
                                add(statusText.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.READY).apply {
                                    setAlignment(com.badlogic.gdx.utils.Align.center)
                                }).center()
                            }
                        }
                        // The cooldown cell stacks two lines: the label, then the remaining time
                        // when the message carries one.
                        NetworkProtocolV2.NetworkMessageV2.ChampionStatus.COOLDOWN -> {
                            // For champions in cooldown, show the remaining time when known
                            statusCell = VisTable().apply {
                                add(LocaleService.COMMON.get("in_cooldown").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.LOCKED).apply {
                                    setAlignment(com.badlogic.gdx.utils.Align.center)
                                }).center().row()
                                // The time line appears only when the field is present in the
                                // message; otherwise the cell holds just the cooldown label.
                                if (champion.hasCooldownMillis()) {
                                    val formattedTime = TimeUtils.formatCooldownCompact(champion.cooldownMillis)
                                    add(formattedTime.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.LOCKED).apply {
                                        setAlignment(com.badlogic.gdx.utils.Align.center)
                                    }).center().padTop(2f)
                                }
                            }
                        }
                        NetworkProtocolV2.NetworkMessageV2.ChampionStatus.NOT_AVAILABLE -> {
                            statusText = LocaleService.COMMON.get("not_available")
                            statusCell = VisTable().apply {
                                add(statusText.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.DISABLED).apply {
                                    setAlignment(com.badlogic.gdx.utils.Align.center)
                                }).center()
                            }
                        }
                        else -> {
                            statusText = LocaleService.COMMON.get("unknown_rarity")
                            statusCell = VisTable().apply {
                                add(statusText.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.DISABLED).apply {
                                    setAlignment(com.badlogic.gdx.utils.Align.center)
                                }).center()
                            }
                        }
                    }
                    // The status column is 120 wide, matching the header's status label.
                    add(statusCell).width(120f)
                }
                // Rows follow the order of npcsListList in the server reply.
                championDataTable.addActor(row)
            }

        // Create scroll pane
        val scrollPane = V2UI.getScrollPane(championDataTable)
        scrollPane.apply {
            setOverscroll(false, false)
            setFadeScrollBars(false)
            // Horizontal scrolling is off, so a wide row cannot shift the list sideways; only
            // vertical scrolling stays on.
            setScrollingDisabled(true, false)
        }
        // Gives this pane the stage's scroll focus, so mouse wheel input scrolls the list without
        // the pointer first focusing it.
        stage.scrollFocus = scrollPane

        // The pane is 20 narrower and 60 shorter than the content area; with the base class
        // defaults of 570 by 430 it is 550 by 370.
        contentContainer.add(scrollPane)
            .width(contentWidth - 20f)
            .height(contentHeight - 60f)
            .padLeft(8f)
            .padRight(8f)
            .row()
    }
}
