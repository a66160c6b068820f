/*
 * Builds a dialog panel that lists Lake Trio NPCs with their sprite, map and rechallenge status.
 * createContent places a separator and a reused content table that shows a loading label. onShow
 * sends a TCP request for rechallengeable NPCs in the LAKE_TRIO category. handleLakeTrioResponse
 * takes the reply, clears that table and fills it with either a no-data message or a scrollable
 * column of rows. Sprite animations are cached in animationMap by sprite number and are disposed
 * when the row group is removed or the provider is disposed.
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
 * Content provider for Lake Trio challenges.
 * Shows the availability of each Lake Trio NPC.
 */
class LakeTrioContentProvider(
    stage: Stage,
    contentWidth: Float,
    contentHeight: Float
) : ChallengeContentProvider(stage, contentWidth, contentHeight) {

    /**
     * These services are looked up once from ClientModule when the provider is constructed, so
     * they are resolved before createContent or onShow runs.
     */
    private val networkService = ClientModule.getInstance(NetworkService::class.java)
    private val messageFactory = ClientModule.getInstance(MessageFactory::class.java)
    private val mapsMetadataProvider = ClientModule.getInstance(MapMetadataProvider::class.java)

    /**
     * Keyed by spriteNum, so rows whose NPCs share a sprite number share one animation. Entries
     * are disposed and the map is cleared both in the FlowGroup's remove override and in dispose.
     */
    private val animationMap = ObjectMap<Int, ClientNpcAnimation>()

    /**
     * One table serves the provider's whole lifetime. createContent and handleLakeTrioResponse
     * clear and refill it instead of replacing it, so the cell that holds it in the outer
     * container keeps pointing at live content.
     */
    private var contentContainer = VisTable()

    override fun createContent(container: VisTable, challengeInfo: ChallengeInfo?) {
        // Clearing first means a repeated createContent call replaces the separator and content
        // cell instead of stacking a second set below the first.
        container.clear()

        V2UI.add2PixelSeparator(container, false).row()

        // Content container for Lake Trio data - create once, reuse
        contentContainer.clear()

        // Show loading state initially
        contentContainer.add(LocaleService.COMMON.get("loading").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.TEXT_PRIMARY
        )).center().pad(20f)

        // The size is fixed from the constructor values, and top alignment keeps short lists at
        // the top of the area instead of centred.
        container.add(contentContainer)
            .width(contentWidth)
            .height(contentHeight)
            .top()
    }

    /**
     * Only the request is sent here; the loading label added in createContent stays until
     * handleLakeTrioResponse clears it.
     */
    override fun onShow() {
        // Request Lake Trio data from server
        networkService.sendTcp(messageFactory.getRechallengeableNpcViewMessage(
            NetworkMessageV2.NpcCategory.LAKE_TRIO
        ))
    }

    /**
     * Handles Lake Trio response data from the server.
     */
    fun handleLakeTrioResponse(message: NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        // Removes the loading label or an earlier list before the new content is added.
        contentContainer.clear()

        // An empty NPC list shows only the message, so no animations are created in that case.
        if (message.npcsListList.isEmpty()) {
            showNoLakeTrioMessage()
            return
        }

        showLakeTrioContent(message)
    }

    /**
     * Shows a message when no Lake Trio Pokemon are available.
     */
    private fun showNoLakeTrioMessage() {
        // Wrapping at 40 less than contentWidth (for example 360 when the width is 400) breaks
        // long text into centred lines, and expand centres the label in the table's free space.
        val warningLabel = LocaleService.COMMON.get("no_lake_trio").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.TEXT_PRIMARY
        )
        warningLabel.setWrap(true)
        warningLabel.setAlignment(Align.center)

        contentContainer.add(warningLabel)
            .width(contentWidth - 40f)
            .center()
            .expand()
            .pad(20f)
    }

    /**
     * Shows the Lake Trio content in a table with scrollable area.
     */
    private fun showLakeTrioContent(message: NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        // Configure content container
        contentContainer.top()
        // Along with top alignment, this 10 pixel padding applies to everything added below: the
        // title, separator and scroll pane.
        contentContainer.pad(10f)

        // Add title
        val titleLabel = LocaleService.COMMON.get("lake_trio").toPBOLabel(
            "assets/ui/font/toxigenesis.ttf",
            16,
            DialogColors.TITLE
        )
        // The title sits on its own row, left aligned, above the separator.
        contentContainer.add(titleLabel).left().padBottom(10f).row()

        V2UI.add2PixelSeparator(contentContainer, false).padBottom(8f).row()

        // Create a custom FlowGroup that disposes all animations when it's removed
        val lakeTrioDataTable = object : FlowGroup(true) {
            // Animations are disposed here and removed from animationMap, so a later
            // showLakeTrioContent creates fresh animations instead of reusing disposed ones.
            override fun remove(): Boolean {
                // The group is detached first and its result is returned unchanged, so callers of
                // remove see the normal Actor behaviour.
                val result = super.remove()
                // Dispose all animations when this FlowGroup is removed
                animationMap.iterator().forEach { entry ->
                    entry.value.dispose()
                }
                animationMap.clear()
                return result
            }
        }

        // Add header row
        val headerTable = VisTable().apply {
            // The widths 150, 8, 150, 8 and 120 that follow match the name, gap, map, gap and
            // status cells of each row. This first empty cell stands over the sprite column.
            add().width(66f)
            add(LocaleService.COMMON.get("name").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                16,
                DialogColors.HIGHLIGHT
            ).apply { setAlignment(Align.center) }).width(150f)
            add().width(8f)
            add(LocaleService.COMMON.get("map").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                16,
                DialogColors.HIGHLIGHT
            ).apply { setAlignment(Align.center) }).width(150f)
            add().width(8f)
            add(LocaleService.COMMON.get("status").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                16,
                DialogColors.HIGHLIGHT
            ).apply { setAlignment(Align.center) }).width(120f)
        }
        // Added before any rows, so in the vertical FlowGroup the header appears first.
        lakeTrioDataTable.addActor(headerTable)

        // Display Lake Trio rows
        message.npcsListList.forEach { legendary ->
            if (!animationMap.containsKey(legendary.spriteNum)) {
                // An animation facing DOWN is created only the first time a sprite number is seen.
                // For example, two rows with spriteNum 5 make one animation, and the second row
                // reuses it.
                animationMap.put(legendary.spriteNum, AnimationFactory.forClientNpc(legendary.spriteNum, NetworkMessage.Direction.DOWN))
            }
            // The get cannot miss, because the key was put just above if it was absent. The row
            // shows this single idle frame as a still image; the animation is not played.
            val idleSprite = animationMap.get(legendary.spriteNum).getIdleFrame(NetworkMessage.Direction.DOWN)

            val itemRowTable = VisTable().apply {
                // Pokemon sprite
                val speciesImg = VisImage(idleSprite)
                // The sprite cell is forced to 64 by 64 whatever the frame's own size.
                add(speciesImg).width(64f).height(64f)

                add().width(8f)

                // Pokemon name
                add(legendary.championName.toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    14,
                    DialogColors.TEXT_PRIMARY
                ).apply {
                    setAlignment(Align.center)
                    // Names wider than the 150 pixel cell are cut off with an ellipsis instead of
                    // widening the row.
                    setEllipsis(true)
                }).width(150f)

                add().width(8f)

                // Map name
                val mapData = mapsMetadataProvider.get(legendary.mapId)
                // If the metadata has no entry for mapId, the map cell falls back to the same
                // "unknown_rarity" text used for an unrecognised status.
                val mapName = mapData?.name ?: LocaleService.COMMON.get("unknown_rarity")
                add(mapName.toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    14,
                    DialogColors.TEXT_PRIMARY
                ).apply {
                    setAlignment(Align.center)
                    setEllipsis(true)
                }).width(150f)

                add().width(8f)

                // Status, with the cooldown counter below it while cooling down
                val statusTable = when (legendary.status) {
                    // Only AVAILABLE gets the READY colour; each other branch below uses LOCKED or
                    // DISABLED.
                    NetworkMessageV2.ChampionStatus.AVAILABLE -> {
                        VisTable().apply {
                            add(LocaleService.COMMON.get("ready").toPBOLabel(
                                "assets/ui/font/Tauri-Regular.ttf",
                                14,
                                DialogColors.READY
                            ).apply { setAlignment(Align.center) }).center()
                        }
                    }

                    // A cooldown builds two rows: the label, then the remaining time when the
                    // server sent it.
                    NetworkMessageV2.ChampionStatus.COOLDOWN -> {
                        VisTable().apply {
                            add(LocaleService.COMMON.get("in_cooldown").toPBOLabel(
                                "assets/ui/font/Tauri-Regular.ttf",
                                14,
                                DialogColors.LOCKED
                            ).apply { setAlignment(Align.center) }).center().row()
                            
                            // Show cooldown
                            if (legendary.hasCooldownMillis()) {
                                // The counter is added only when the optional field is set, so a
                                // cooldown without millis shows just the label.
                                val cooldownText = TimeUtils.formatCooldownCompact(legendary.cooldownMillis)
                                add(cooldownText.toPBOLabel(
                                    "assets/ui/font/Tauri-Regular.ttf",
                                    12,
                                    DialogColors.LOCKED
                                ).apply { setAlignment(Align.center) }).center().padTop(2f)
                            }
                        }
                    }

                    // Not available is shown in the DISABLED colour, the same as an unknown
                    // status.
                    NetworkMessageV2.ChampionStatus.NOT_AVAILABLE -> {
                        VisTable().apply {
                            add(LocaleService.COMMON.get("not_available").toPBOLabel(
                                "assets/ui/font/Tauri-Regular.ttf",
                                14,
                                DialogColors.DISABLED
                            ).apply { setAlignment(Align.center) }).center()
                        }
                    }

                    else -> {
                        // Missing or unknown status
                        VisTable().apply {
                            // The else branch catches any other enum value, including values this
                            // client does not recognise.
                            add(LocaleService.COMMON.get("unknown_rarity").toPBOLabel(
                                "assets/ui/font/Tauri-Regular.ttf",
                                14,
                                DialogColors.DISABLED
                            ).apply { setAlignment(Align.center) }).center()
                        }
                    }
                }

                // Wraps whichever status table was built into the fixed 120 pixel column under the
                // header.
                add(statusTable).width(120f)
            }

            // Rows are appended in the order the server listed the NPCs.
            lakeTrioDataTable.addActor(itemRowTable)
        }

        // Add the FlowGroup to a scrollable container
        val scrollPane = V2UI.getScrollPane(lakeTrioDataTable)
        // No bounce past the ends, scroll bars always visible, and only vertical scrolling, so the
        // fixed-width rows never pan sideways.
        scrollPane.setOverscroll(false, false)
        scrollPane.setFadeScrollBars(false)
        scrollPane.setScrollingDisabled(true, false) // Disable horizontal scrolling, enable vertical
        
        // Give the scroll pane scroll focus
        stage.scrollFocus = scrollPane

        // The pane is 20 narrower and 60 shorter than the content area; for example, 400 by 300
        // gives a 380 by 240 pane, with 8 pixels of padding on each side.
        contentContainer.add(scrollPane)
            .width(contentWidth - 20f)
            .height(contentHeight - 60f)
            .padLeft(8f)
            .padRight(8f)
            .row()
    }

    /**
     * Frees every cached animation and empties the map. If the FlowGroup is removed afterwards,
     * its override finds the map empty and disposes nothing a second time.
     */
    override fun dispose() {
        // Dispose all animations
        animationMap.iterator().forEach { entry ->
            entry.value.dispose()
        }
        animationMap.clear()
        contentContainer.clear()
    }
}
