/*
 * Shows the monk challenge list inside a tutorial dialog. createContent places a reusable
 * contentContainer with a loading label, onShow sends a TCP request for the MONK NPC category, and
 * handleMonkResponse swaps the loading state for either a no-monks notice or a scrollable list.
 * Each list row shows a static idle sprite frame with name, map and status columns. Animations are
 * cached in animationMap by sprite number, and both dispose and the list's flow group removal
 * dispose them and empty the cache. handleMonkResponse only fills contentContainer, so the list is
 * visible only if createContent has already attached that table to a dialog container.
 */
package com.jalvera.game.client.ui.dialogs.tutorials

import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.ObjectMap
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage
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
 * Content provider for monk challenge information with animation display.
 */
class MonkContentProvider(
    stage: Stage,
    contentWidth: Float,
    contentHeight: Float
) : ChallengeContentProvider(stage, contentWidth, contentHeight) {

    /**
     * Services are resolved once from ClientModule when the provider is constructed, not on each
     * request.
     */
    private val networkService = ClientModule.getInstance(NetworkService::class.java)
    private val messageFactory = ClientModule.getInstance(MessageFactory::class.java)
    private val mapsMetadataProvider = ClientModule.getInstance(MapMetadataProvider::class.java)

    /**
     * Cache of one animation per sprite number, shared by every row with that sprite; entries are
     * disposed only by dispose or by the flow group's remove override.
     */
    private val animationMap = ObjectMap<Int, ClientNpcAnimation>()
    /**
     * The same table is reused across calls: createContent re-adds it to each new container, and
     * handleMonkResponse refills it in place.
     */
    private var contentContainer = VisTable()

    /**
     * Clears the outer container and the reusable content table, so calling this again replaces
     * the loading view instead of stacking a second one.
     */
    override fun createContent(container: VisTable, challengeInfo: ChallengeInfo?) {
        container.clear()

        // Add top separator
        V2UI.add2PixelSeparator(container, false).row()

        // Reset the content container
        contentContainer.clear()

        // Show initial loading state
        contentContainer.add(
            LocaleService.COMMON["loading"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
        ).center().pad(20f)

        // Fixed width and height keep the dialog size stable while the content swaps from the
        // loading label to the list.
        container.add(contentContainer)
            .width(contentWidth)
            .height(contentHeight)
            .top()
    }

    /**
     * Only sends the request; nothing is drawn here, and the loading label stays until
     * handleMonkResponse receives the reply.
     */
    override fun onShow() {
        // Request monk information when the dialog is shown
        networkService.sendTcp(messageFactory.getRechallengeableNpcViewMessage(NetworkMessageV2.NpcCategory.MONK))
    }

    /**
     * Each cached animation is disposed, then the map is cleared, so later lookups by sprite
     * number cannot return an already disposed animation.
     */
    override fun dispose() {
        // Dispose of all animation sprites
        for (animation in animationMap) {
            animation.value.dispose()
        }
        animationMap.clear()
        contentContainer.clear()
    }

    /**
     * Handle monk information response from server.
     */
    fun handleMonkResponse(message: RechallengeableNpcViewResponseMessage) {
        // Removes the loading label or a previously shown list before the new content is added.
        contentContainer.clear()

        // An empty NPC list shows a notice instead of a list with only a header row.
        if (message.npcsListList.isEmpty()) {
            showNoMonksMessage()
        } else {
            showMonkContent(message)
        }
    }

    /**
     * Builds a single centred, wrapped notice in place of the list.
     */
    private fun showNoMonksMessage() {
        val warningLabel = LocaleService.COMMON["no_monks"].toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.TEXT_PRIMARY
        ).apply {
            // Wrap text and allow multiple lines
            setWrap(true)
            setAlignment(Align.center)
        }

        // Wrapping needs a fixed cell width; for example, with a contentWidth of 400 the text
        // wraps at 360 pixels, leaving 20 pixels of padding on each side.
        contentContainer.add(warningLabel)
            .width(contentWidth - 40f)
            .center()
            .expand()
            .pad(20f)
    }

    /**
     * Builds a title, a separator and a vertically scrolling flow group holding a header row
     * followed by one row per NPC in message order.
     */
    private fun showMonkContent(message: RechallengeableNpcViewResponseMessage) {
        // Position content at the top
        contentContainer.top()
        contentContainer.pad(10f)

        // Section header
        val titleLabel = LocaleService.COMMON["monks"].toPBOLabel(
            "assets/ui/font/toxigenesis.ttf",
            16,
            DialogColors.TITLE
        )

        contentContainer.add(titleLabel).left().padBottom(10f).row()
        V2UI.add2PixelSeparator(contentContainer, false).padBottom(8f).row()

        // Create vertical flow group for monk data table
        val monkDataTable = object : FlowGroup(true) {
            // Disposes every cached animation when the table leaves the stage and empties the map,
            // so a later showMonkContent creates fresh animations instead of reusing disposed ones.
            override fun remove(): Boolean {
                // The parent removal runs first, and its result is returned unchanged after the
                // cache cleanup.
                val result = super.remove()
                // Clean up
                for (animation in animationMap) {
                    animation.value.dispose()
                }
                animationMap.clear()
                return result
            }
        }

        // Header row
        val headerRow = VisTable()
        // This empty cell reserves room for the sprite column, so the header labels sit above the
        // name, map and status columns.
        headerRow.add().width(60f + 6f)  // Header for sprite

        headerRow.add(
            LocaleService.COMMON["name"].toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                16,
                DialogColors.HIGHLIGHT
            ).apply {
                setAlignment(Align.center)
            }
        ).width(150f)

        // The 8-pixel spacers here match the spacers between columns in each data row.
        headerRow.add().width(8f)

        headerRow.add(
            LocaleService.COMMON["map"].toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                16,
                DialogColors.HIGHLIGHT
            ).apply {
                setAlignment(Align.center)
            }
        ).width(150f)

        headerRow.add().width(8f)

        headerRow.add(
            LocaleService.COMMON["status"].toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                16,
                DialogColors.HIGHLIGHT
            ).apply {
                setAlignment(Align.center)
            }
        ).width(120f)

        // The header is the first actor in the flow group, so it scrolls away together with the
        // rows.
        monkDataTable.addActor(headerRow)

        // Create a row for each monk
        for (data in message.npcsListList) {
            // The animation is created only on the first sight of a sprite number; two monks with
            // sprite 12 share one animation object.
            if (!animationMap.containsKey(data.spriteNum)) {
                animationMap.put(
                    data.spriteNum,
                    AnimationFactory.forClientNpc(
                        data.spriteNum,
                        NetworkMessage.Direction.DOWN
                    )
                )
            }

            // Only the down-facing idle frame is used, shown as a still image, so nothing here
            // drives the animation over time.
            val animation = animationMap[data.spriteNum].getIdleFrame(NetworkMessage.Direction.DOWN)
            val row = VisTable()

            // Sprite image column
            row.add(VisImage(animation)).width(64f).height(64f)
            row.add().width(8f)

            // Name column
            row.add(
                data.getChampionName().toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    14,
                    DialogColors.TEXT_PRIMARY
                ).apply {
                    setAlignment(Align.center)
                    // Ellipsis only takes effect because the cell is given a fixed 150-pixel
                    // width.
                    setEllipsis(true) // Enable ellipsis for long names
                }
            ).width(150f)

            row.add().width(8f)

            // Map column
            val mapData = mapsMetadataProvider.get(data.mapId)
            row.add(
                (mapData?.name ?: LocaleService.COMMON["unknown_rarity"]).toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    14,
                    DialogColors.TEXT_PRIMARY
                ).apply {
                    setAlignment(Align.center)
                    setEllipsis(true) // Enable ellipsis for long map names
                }
            ).width(150f)

            row.add().width(8f)

            // Status column
            val statusCell: VisTable = when (data.getStatus()) {
                NetworkMessageV2.ChampionStatus.AVAILABLE -> {
                    VisTable().apply {
                        add(
                            LocaleService.COMMON["ready"].toPBOLabel(
                                "assets/ui/font/Tauri-Regular.ttf",
                                14,
                                DialogColors.READY
                            ).apply {
                                setAlignment(Align.center)
                            }
                        ).center()
                    }
                }
                NetworkMessageV2.ChampionStatus.COOLDOWN -> {
                    VisTable().apply {
                        add(
                            LocaleService.COMMON["in_cooldown"].toPBOLabel(
                                "assets/ui/font/Tauri-Regular.ttf",
                                14,
                                DialogColors.LOCKED
                            ).apply {
                                setAlignment(Align.center)
                            }
                        ).center().row()

                        // The remaining time line is added only when the message carries
                        // cooldownMillis, so a cooldown entry without it shows the label alone.
                        if (data.hasCooldownMillis()) {
                            val cooldownTimeText = TimeUtils.formatCooldownCompact(data.cooldownMillis)
                            add(
                                cooldownTimeText.toPBOLabel(
                                    "assets/ui/font/Tauri-Regular.ttf",
                                    12,
                                    DialogColors.LOCKED
                                ).apply {
                                    setAlignment(Align.center)
                                }
                            ).center().padTop(2f)
                        }
                    }
                }
                NetworkMessageV2.ChampionStatus.NOT_AVAILABLE -> {
                    VisTable().apply {
                        add(
                            LocaleService.COMMON["not_available"].toPBOLabel(
                                "assets/ui/font/Tauri-Regular.ttf",
                                14,
                                DialogColors.DISABLED
                            ).apply {
                                setAlignment(Align.center)
                            }
                        ).center()
                    }
                }
                else -> {
                    VisTable().apply {
                        add(
                            LocaleService.COMMON["unknown_rarity"].toPBOLabel(
                                "assets/ui/font/Tauri-Regular.ttf",
                                14,
                                DialogColors.DISABLED
                            ).apply {
                                setAlignment(Align.center)
                            }
                        ).center()
                    }
                }
            }
            // The 120-pixel width matches the status header cell, so the columns line up.
            row.add(statusCell).width(120f)

            monkDataTable.addActor(row)
        }

        // Create scroll pane
        val monkScrollPane = V2UI.getScrollPane(monkDataTable)
        monkScrollPane.setOverscroll(false, false)
        monkScrollPane.setFadeScrollBars(false)
        // Horizontal scrolling is off because every column has a fixed width; scroll focus lets
        // the mouse wheel move the list without the pointer hovering over it first.
        monkScrollPane.setScrollingDisabled(true, false) // Only vertical scrolling
        stage.setScrollFocus(monkScrollPane)

        // Add scrollable table
        contentContainer.add(monkScrollPane)
            .width(contentWidth - 20f)
            .height(contentHeight - 60f)
            .padLeft(8f)
            .padRight(8f)
            .row()
    }
}
