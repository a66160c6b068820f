/*
 * Builds the challenge-dialog tab for NPCs of the OTHER category: it shows a loading label, asks
 * the server for the list once shown, and then swaps in either a notice or a scrollable grid when
 * handleOtherResponse receives the reply. createContent has to run before the reply arrives,
 * because it attaches contentContainer to the dialog and the response handler only refills that
 * same table. Each grid row pairs an idle NPC sprite with the champion name, the map name and a
 * status cell chosen from the status enum. Animations are cached per sprite number in animationMap
 * and released either by dispose or when the grid leaves the stage.
 */
package com.jalvera.game.client.ui.dialogs.tutorials

import com.badlogic.gdx.scenes.scene2d.Actor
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
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.TimeUtils
import com.jalvera.game.client.util.V2UI

/**
 * Content provider for other NPCs
 * 
 * Responsibilities:
 * - Request other NPC data from server
 * - Display other NPC grid with challenge status
 */
class OtherContentProvider(
    stage: Stage,
    contentWidth: Float,
    contentHeight: Float
) : ChallengeContentProvider(stage, contentWidth, contentHeight) {

    /**
     * These lookups run during construction, so ClientModule must already be set up before this
     * provider is created.
     */
    private val networkService: NetworkService = ClientModule.getInstance(NetworkService::class.java)
    private val messageFactory: MessageFactory = ClientModule.getInstance(MessageFactory::class.java)
    private val mapsMetadataProvider: MapMetadataProvider =  ClientModule.getInstance(MapMetadataProvider::class.java)

    /**
     * Keyed by sprite number, so NPCs that share a sprite share one animation; every entry is
     * owned here and must be disposed through dispose or the grid's remove override.
     */
    private val animationMap = ObjectMap<Int, ClientNpcAnimation>()

    /**
     * One table is created per provider and reused: createContent attaches it once, and later
     * calls only clear and refill it.
     */
    private val contentContainer = VisTable()

    /**
     * The loading label stays in contentContainer until handleOtherResponse clears it.
     */
    override fun createContent(container: VisTable, challengeInfo: ChallengeInfo?) {
        container.clear()

        V2UI.add2PixelSeparator(container, false).row()

        contentContainer.clear()
        contentContainer.add(
            LocaleService.COMMON.get("loading").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                14,
                DialogColors.TEXT_PRIMARY
            )
        ).center().pad(20f)

        container.add(contentContainer)
            .width(contentWidth)
            .height(contentHeight)
            .top()
    }

    /**
     * This only sends the request; nothing here waits, and the grid appears later when the reply
     * is passed to handleOtherResponse.
     */
    override fun onShow() {
        val message = messageFactory.getRechallengeableNpcViewMessage(
            NetworkProtocolV2.NetworkMessageV2.NpcCategory.OTHER
        )
        networkService.sendTcp(message)
    }

    /**
     * Clearing the map after disposing means a later showOtherContent creates fresh animations
     * instead of reading disposed ones.
     */
    override fun dispose() {
        animationMap.forEach { entry -> entry.value.dispose() }
        animationMap.clear()
        contentContainer.clear()
    }

    /**
     * Handle other NPCs response from server
     */
    fun handleOtherResponse(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        // Clearing first removes the loading label or an earlier grid, so repeated responses
        // replace the content instead of stacking below it.
        contentContainer.clear()

        // An empty NPC list gets the text notice; any non-empty list gets the full grid.
        if (message.npcsListList.isEmpty()) {
            showNoOtherNpcsMessage()
        } else {
            showOtherContent(message)
        }
    }

    private fun showNoOtherNpcsMessage() {
        val warningLabel = LocaleService.COMMON
            .get("no_other_npcs")
            .toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                14,
                DialogColors.TEXT_PRIMARY
            ).apply {
                setWrap(true)
                setAlignment(Align.center)
            }

        // The 40 pixels taken off the width match the 20-pixel pad on the left and right, so the
        // wrapped text fits inside the content width.
        contentContainer.add(warningLabel)
            .width(contentWidth - 40f)
            .center()
            .expand()
            .pad(20f)
    }

    private fun showOtherContent(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        // The grid is anchored to the top with a 10-pixel inset, unlike the centred notice, so the
        // title and list start at the upper edge.
        contentContainer.top()
        contentContainer.pad(10f)

        val titleLabel = LocaleService.COMMON
            .get("other_npcs")
            .toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                16,
                DialogColors.TITLE
            )

        contentContainer.add(titleLabel).left().padBottom(10f).row()

        V2UI.add2PixelSeparator(contentContainer, false)
            .padBottom(8f).row()

        // Releases the NPC animations when the list is removed from the stage
        val otherDataTable = object : FlowGroup(true) {
            // super.remove() runs first, so the group is detached from its parent before its
            // animations are released.
            override fun remove(): Boolean {
                // The animations are disposed here and dropped from animationMap, so a later
                // showOtherContent builds new ones instead of reusing disposed entries.
                val result = super.remove()

                animationMap.forEach { entry ->
                    entry.value.dispose()
                }
                animationMap.clear()

                return result
            }
        }

        // The blank first cell sits above the sprite column, and the remaining cells follow the
        // same order of name, spacing, map, spacing and status as each data row.
        val headerTable = VisTable();
        headerTable.add().width(66f)
        headerTable.add(LocaleService.COMMON.get("name").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            16,
            DialogColors.HIGHLIGHT
        ).apply { setAlignment(Align.center) }).width(SPRITE_COLUMN_WIDTH)
        headerTable.add().width(REWARD_COLUMN_SPACING)
        headerTable.add(LocaleService.COMMON.get("map").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            16,
            DialogColors.HIGHLIGHT
        ).apply { setAlignment(Align.center) }).width(REWARD_COLUMN_WIDTH)
        headerTable.add().width(REWARD_COLUMN_SPACING)
        headerTable.add(LocaleService.COMMON.get("status").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            16,
            DialogColors.HIGHLIGHT
        ).apply { setAlignment(Align.center) }).width(REQUIREMENT_COLUMN_WIDTH)
        otherDataTable.addActor(headerTable)

        // Rows are added in the order the server sent them, one per NPC.
        for (dat in message.npcsListList) {

            // An animation is created only the first time a sprite number appears; later NPCs with
            // the same number reuse the cached one.
            if (!animationMap.containsKey(dat.spriteNum)) {
                animationMap.put(dat.spriteNum,
                    AnimationFactory.forClientNpc(
                        dat.spriteNum,
                        NetworkProtocol.NetworkMessage.Direction.DOWN
                    ))
            }

            // The lookup always finds an entry, because the block above inserts one when it is
            // missing; only the idle frame facing DOWN is drawn, as a static image.
            val idleSprite = animationMap[dat.spriteNum].getIdleFrame(NetworkProtocol.NetworkMessage.Direction.DOWN)


            val row = VisTable()
            row.add(VisImage(idleSprite))
                .width(64f)
                .height(64f)

            row.add().width(REWARD_COLUMN_SPACING)
            row.add(
                dat.championName.toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    14,
                    DialogColors.TEXT_PRIMARY
                ).apply {
                    setAlignment(Align.center)
                    setEllipsis(true)
                }
            ).width(SPRITE_COLUMN_WIDTH)

            row.add().width(REWARD_COLUMN_SPACING)

            // If the map id has no metadata, the "unknown_rarity" locale text is shown in place of
            // a map name.
            row.add(
                (mapsMetadataProvider[dat.mapId]?.name
                    ?: LocaleService.COMMON.get("unknown_rarity")).toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    14,
                    DialogColors.TEXT_PRIMARY
                ).apply {
                    setAlignment(Align.center)
                    setEllipsis(true)
                }
            ).width(REWARD_COLUMN_WIDTH)
            row.add().width(REWARD_COLUMN_SPACING)

            // Every branch wraps its content in a VisTable, so the status column sizes all cases
            // the same way; only COOLDOWN stacks two lines.
            val state: Actor = when (dat.status) {
                NetworkProtocolV2.NetworkMessageV2.ChampionStatus.AVAILABLE -> {
                    val label = LocaleService.COMMON
                        .get("ready")
                        .toPBOLabel(
                            "assets/ui/font/Tauri-Regular.ttf",
                            14,
                            DialogColors.READY
                        ).apply { setAlignment(Align.center) }
                    VisTable().apply { add(label).center() }
                }

                NetworkProtocolV2.NetworkMessageV2.ChampionStatus.COOLDOWN -> {
                    VisTable().apply {
                        add(
                            LocaleService.COMMON
                                .get("in_cooldown")
                                .toPBOLabel(
                                    "assets/ui/font/Tauri-Regular.ttf",
                                    14,
                                    DialogColors.LOCKED
                                ).apply { setAlignment(Align.center) }
                        ).center().row()

                        // The remaining time appears only when the message actually carries
                        // cooldownMillis; without it the cell shows just the cooldown label.
                        if (dat.hasCooldownMillis()) {
                            add(
                                TimeUtils.formatCooldownCompact(dat.cooldownMillis).toPBOLabel(
                                    "assets/ui/font/Tauri-Regular.ttf",
                                    12,
                                    DialogColors.LOCKED
                                ).apply { setAlignment(Align.center) }
                            ).center().padTop(2f)
                        }
                    }
                }

                NetworkProtocolV2.NetworkMessageV2.ChampionStatus.NOT_AVAILABLE -> {
                    val label = LocaleService.COMMON
                        .get("not_available")
                        .toPBOLabel(
                            "assets/ui/font/Tauri-Regular.ttf",
                            14,
                            DialogColors.DISABLED
                        ).apply { setAlignment(Align.center) }
                    VisTable().apply { add(label).center() }
                }

                else -> {
                    val label = LocaleService.COMMON
                        .get("unknown_rarity")
                        .toPBOLabel(
                            "assets/ui/font/Tauri-Regular.ttf",
                            14,
                            DialogColors.DISABLED
                        ).apply { setAlignment(Align.center) }
                    VisTable().apply { add(label).center() }
                }
            }

            row.add(state)
                .width(REQUIREMENT_COLUMN_WIDTH)

            otherDataTable.addActor(row)
        }

        // Horizontal scrolling is turned off and vertical scrolling stays on, with scrollbars that
        // remain visible and no overscroll bounce.
        val otherScrollPane = V2UI.getScrollPane(otherDataTable).apply {
            setOverscroll(false, false)
            setFadeScrollBars(false)
            setScrollingDisabled(true, false)
        }

        // Giving the stage scroll focus lets the mouse wheel scroll the list without first
        // clicking or hovering over it.
        stage.scrollFocus = otherScrollPane

        // Sixty pixels come off the height to leave room for the title and separator above the
        // list, and the 8-pixel side pads fit within the 20 pixels taken off the width.
        contentContainer.add(otherScrollPane)
            .width(contentWidth - 20f)
            .height(contentHeight - 60f)
            .padLeft(8f)
            .padRight(8f)
            .row()
    }

    /**
     * These are pixel widths shared by the header and every row, so the columns line up
     * vertically.
     */
    companion object {
        private const val SPRITE_COLUMN_WIDTH = 150f
        private const val REWARD_COLUMN_WIDTH = 150f
        private const val REQUIREMENT_COLUMN_WIDTH = 120f
        private const val REWARD_COLUMN_SPACING = 8f
    }
}
