/*
 * Builds the Vs. Seeker page of a challenge dialog. It checks the player's bag for the item
 * vsSeekerId, asks the server for seeker data over TCP, and rebuilds contentContainer when
 * handleVSSeekerResponse receives the reply. An empty NPC list yields a wrapped warning. Otherwise
 * the page shows a title, an experience bar and a scrolling list of NPC rows with a status column,
 * then either a recharge countdown or a use button. NPC sprite animations are kept in
 * animationMap, which the rows share and which dispose, onHide or removal of the list group
 * releases. contentContainer appears in the dialog only once createContent has added it to the
 * container.
 */
package com.jalvera.game.client.ui.dialogs.tutorials

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.ObjectMap
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisProgressBar
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.animation.AnimationFactory
import com.jalvera.game.client.entity.player.animation.ClientNpcAnimation
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.util.setTooltip
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

class VSSeekerContentProvider(
    stage: Stage,
    contentWidth: Float,
    contentHeight: Float,
    private val ourPlayer: OurPlayer
) : ChallengeContentProvider(stage, contentWidth, contentHeight) {

    companion object {
        /**
         * Item id looked up in ourPlayer's bag; having it decides whether createContent sends a
         * data request or shows the no_vs_seeker label.
         */
        private const val vsSeekerId =  1153
    }

    internal val networkService = ClientModule.getInstance(NetworkService::class.java)
    internal val messageFactory = ClientModule.getInstance(MessageFactory::class.java)
    private val mapsMetadataProvider = ClientModule.getInstance(MapMetadataProvider::class.java)

    /**
     * Keyed by sprite number; each value holds resources released through dispose, both here in
     * dispose() and in the list group's remove().
     */
    private val animationMap = ObjectMap<Int, ClientNpcAnimation>()
    /**
     * Persistent inner table that every rebuild clears and refills, so the outer container keeps
     * one cell for it across responses.
     */
    private val contentContainer = VisTable()

    override fun createContent(
        container: VisTable,
        challengeInfo: ChallengeInfo?
    ) {
        // Clearing first lets createContent run again without stacking separators and tables.
        container.clear()
        V2UI.add2PixelSeparator(container, false).row()
        contentContainer.clear()

        // With the item, the table stays empty until handleVSSeekerResponse fills it; without it,
        // no request is sent from here.
        if (ourPlayer.bag.hasItem(vsSeekerId)) {
            networkService.sendTcp(messageFactory.getVSSeekerDataViewMessage())
        } else {
            contentContainer.add(
                LocaleService.COMMON.get("no_vs_seeker").toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    18,
                    DialogColors.DISABLED
                )
            ).center().pad(20f)
        }

        container.add(contentContainer).width(contentWidth).height(contentHeight).top()
    }

    /**
     * Sent on every show, so the data is requested again even when createContent already asked;
     * the reply is handled by handleVSSeekerResponse.
     */
    override fun onShow() {
        networkService.sendTcp(messageFactory.getVSSeekerDataViewMessage())
    }

    /**
     * Hiding releases the animations and empties the table, so the page stays blank on the next
     * show until a new response repopulates it.
     */
    override fun onHide() {
        dispose()
    }

    override fun dispose() {
        animationMap.forEach { entry -> entry.value.dispose() }
        animationMap.clear()
        contentContainer.clear()
    }

    fun handleVSSeekerResponse(message: NetworkProtocol.NetworkMessage.AvailableVSSeekerResponseMessage) {
        // Every response replaces the whole page instead of updating existing rows.
        contentContainer.clear()

        // An empty list is treated as the player lacking access, not as an empty result, and shows
        // the warning.
        if (message.vsSeekerNpcList.isEmpty()) {
            showNoAccessWarning()
        } else {
            showVsSeekerContent(message)
        }
    }

    private fun showNoAccessWarning() {
        val warningLabel =
            "You need Vs. Seeker which is obtained in Sinnoh Region story to access Vs. Seeker NPCs".toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                14,
                DialogColors.ERROR
            )
        // Wrapping within contentWidth minus 40 keeps the long sentence inside the page instead of
        // widening the table.
        warningLabel.setWrap(true)
        warningLabel.setAlignment(Align.center)
        contentContainer.add(warningLabel)
            .width(contentWidth - 40f)
            .center()
            .expand()
            .pad(20f)
    }

    private fun showVsSeekerContent(message: NetworkProtocol.NetworkMessage.AvailableVSSeekerResponseMessage) {
        contentContainer.top()
        contentContainer.pad(10f)

        val title = LocaleService.COMMON.get("vs_seeker_level", message.playerLevel).toPBOLabel(
            "assets/ui/font/toxigenesis.ttf",
            16,
            DialogColors.TITLE
        )
        contentContainer.add(title).left().padBottom(10f).row()

        // Range 0 to experienceForNextLevel with step 1; for example 30 of 120 fills a quarter of
        // the 200-pixel bar, and the tooltip reads 30 / 120.
        val expProgressBar = VisProgressBar(0f, message.experienceForNextLevel.toFloat(), 1f, false, V2UI.DEFAULT_SQUARE_PROGRESS_BAR_STYLE)
        expProgressBar.setValue(message.vsSeekerCurrentExperience.toFloat())
        expProgressBar.setTooltip("${message.vsSeekerCurrentExperience} / ${message.experienceForNextLevel}")

        val expTable = VisTable().apply {
            add("Vs. Seeker Experience".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.HEADER))
            add().width(10f)
            add(expProgressBar).width(200f)
        }
        contentContainer.add(expTable).left().padBottom(8f).row()

        V2UI.add2PixelSeparator(contentContainer, false).padBottom(8f).row()

        // Removing this group disposes every cached NPC animation, not just the ones shown in it.
        // The cache is cleared too, so a later response creates fresh animations.
        val npcDataTable = object : FlowGroup(true) {
            override fun remove(): Boolean {
                val allRemoved = super.remove()
                animationMap.forEach { entry -> entry.value.dispose() }
                animationMap.clear()
                return allRemoved
            }
        }

        // Header Row
        val headerRow = VisTable().apply {
            // The name, level, map and status widths of 150, 50, 170 and 80 match the cells used
            // in each NPC row below.
            add().width(64f) // Space for Avatar
            add(LocaleService.COMMON.get("name").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.HIGHLIGHT
            ).also { it.setAlignment(Align.center) }).width(150f)
            add().width(8f)
            add(LocaleService.COMMON.get("level").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.HIGHLIGHT
            ).also { it.setAlignment(Align.center) }).width(50f)
            add().width(8f)
            add(LocaleService.COMMON.get("map").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.HIGHLIGHT
            ).also { it.setAlignment(Align.center) }).width(170f)
            add().width(8f)
            add(LocaleService.COMMON.get("status").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.HIGHLIGHT
            ).also { it.setAlignment(Align.center) }).width(80f)
        }
        npcDataTable.addActor(headerRow)

        // Animations are cached by sprite number, so NPCs sharing a sprite create only one
        // animation. The map lives across responses until dispose or the table's removal clears
        // it.
        message.vsSeekerNpcList.forEach {
            if (!animationMap.containsKey(it.spriteNum)) {
                val animation = AnimationFactory.forClientNpc(it.spriteNum, NetworkProtocol.NetworkMessage.Direction.DOWN)
                animationMap.put(it.spriteNum, animation)
            }
            // Each row takes one idle frame facing down, so the list shows still sprites rather
            // than playing animations.
            val spriteRegion = animationMap[it.spriteNum].getIdleFrame(NetworkProtocol.NetworkMessage.Direction.DOWN)

            val npcRow = VisTable().apply {
                add(VisImage(spriteRegion)).width(64f).height(64f)
                add().width(8f)
                add(
                    it.seekerName.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY).also { label ->
                        label.setAlignment(Align.center)
                        label.setEllipsis(true)
                    }
                ).width(150f)
                add().width(8f)
                add(it.seekerLevel.toString().toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.VALUE).also { label ->
                    label.setAlignment(Align.center)
                }).width(50f)
                add().width(8f)
                add(
                    mapsMetadataProvider.get(it.mapId).name.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY).also { label ->
                        label.setAlignment(Align.center)
                        label.setEllipsis(true)
                    }
                ).width(170f)
                add().width(8f)
                add(
                    if (it.seekerLevel > message.playerLevel) {
                        LocaleService.COMMON.get("locked").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.LOCKED)
                    } else if (it.defeated) {
                        LocaleService.COMMON.get("defeated").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.DEFEATED)
                    } else {
                        LocaleService.COMMON.get("ready").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.READY)
                    }.also { label ->
                        label.setAlignment(Align.center)
                    }
                ).width(80f)
            }
            npcDataTable.addActor(npcRow)
        }

        // The scroll pane height is contentHeight minus 140, and the remaining height goes to the
        // rows above and below it.
        contentContainer.add(V2UI.getScrollPane(npcDataTable)).width(contentWidth - 20f).height(contentHeight - 60f - 80f).padLeft(8f).padRight(8f).row()

        // The bottom area is added only when at least one NPC is defeated; otherwise nothing
        // follows the list.
        if (message.vsSeekerNpcList.any { it.defeated }) {
            contentContainer.add().height(8f).row()

            // A positive delay shows the countdown; zero or a negative value shows the use button
            // instead.
            if (message.secondsBeforeNextUse > 0) {
                val rechargeLabel = LocaleService.COMMON.get("seeker_recharge_needed", getFormattedVSSeekerActivationDelayTime(message.secondsBeforeNextUse)).toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_PRIMARY
                ).also {
                    // Markup is enabled so the color tags returned by
                    // getFormattedVSSeekerActivationDelayTime are parsed rather than drawn as
                    // literal text.
                    it.style.font.data.markupEnabled = true
                    it.setAlignment(Align.center)
                    it.setWrap(true)
                }
                contentContainer.add(rechargeLabel).width(contentWidth - 40f).center()
            } else {
                val useButton = V2UI.SquareTextButtonBuilder().apply {
                    text = LocaleService.COMMON.get("use_seeker")
                    fontSize = 14
                    tintColor = DialogColors.SUCCESS
                }.build().apply {
                    addListener(object : ChangeListener() {
                        override fun changed(
                            event: ChangeEvent,
                            actor: Actor
                        ) {
                            // The click only sends the request; the button itself does not change
                            // the page.
                            networkService.sendTcp(messageFactory.vsSeekerUseRequestMessage)
                        }
                    })
                }
                // Width is measured from the button's text, while the height is fixed at 48.
                contentContainer.add(useButton).width(V2UI.calculateOptimalButtonSize(useButton).x).height(48f).top()
            }
        }
    }

    /**
     * Turns seconds into text wrapped in a color tag. For example, 45 gives 45 seconds in green,
     * and 7200 gives 2 hours in red with no minutes or seconds shown. Likewise, 3700 gives 1 hours
     * & 1 minutes in red, dropping the 40 seconds. Finally, 600 gives 0 hours & 10 minutes in
     * yellow, because the hours-only case needs minutes to be zero.
     */
    private fun getFormattedVSSeekerActivationDelayTime(secondsBeforeNextUse: Int): String {
        val hours = secondsBeforeNextUse / 3600
        val minutes = (secondsBeforeNextUse % 3600) / 60
        val seconds = secondsBeforeNextUse % 60

        val timeString = when {
            hours == 0 && minutes == 0 -> "$seconds seconds"
            minutes == 0 -> "$hours hours"
            else -> "$hours hours & $minutes minutes"
        }

        // Color depends only on hours and minutes: under a minute is green, under an hour is
        // yellow, and anything longer is red.
        return when {
            hours == 0 && minutes > 0 -> "[YELLOW]$timeString[]"
            hours == 0 && minutes == 0 -> "[GREEN]$timeString[]"
            else -> "[RED]$timeString[]"
        }
    }
}
