/*
 * Builds a popup window from one AvailableVSSeekerResponseMessage. The window shows an experience
 * bar and a scrollable list of seeker NPC rows, each with a sprite, name, level, map and status.
 * When any listed NPC is defeated, it also shows either a recharge notice or a use button. All of
 * this happens during construction: the content is built, the title is added, the window is styled
 * and packed, then added to the stage and positioned against positionTarget. Idle frames come from
 * animations cached per sprite number in animationMap, which are disposed on removal.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.ObjectMap
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisProgressBar
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.AvailableVSSeekerResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction
import com.jalvera.game.client.entity.player.animation.AnimationFactory
import com.jalvera.game.client.entity.player.animation.ClientNpcAnimation
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import ktx.actors.onChange
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.setTooltip
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

/**
 * The constructor both builds and shows the window, so callers only create it. The two callbacks
 * are how the window reports back to the caller.
 */
class VSSeekerDialog(
    private val stage: Stage,
    private val message: AvailableVSSeekerResponseMessage,
    private val positionTarget: Actor,
    val onUseSeeker: () -> Unit,
    val onCloseDialog: () -> Unit
) : PBOWindow() {

    /**
     * The bar style is held once in the companion object and shared by every dialog instance.
     */
    companion object {
        private val barStyle = V2UI.DEFAULT_SQUARE_PROGRESS_BAR_STYLE
    }

    /**
     * The provider is resolved once per dialog and is only used to turn each NPC's mapId into a
     * map name.
     */
    private val mapsMetadataProvider: MapMetadataProvider = ClientModule.getInstance(MapMetadataProvider::class.java)
    /**
     * Keyed by spriteNum, so NPCs that share a sprite reuse one animation instead of creating one
     * each.
     */
    private val animationMap = ObjectMap<Int, ClientNpcAnimation>()
    
    /**
     * Builds the content top to bottom: the experience row, a separator, the scrollable NPC list,
     * then the optional recharge or use area.
     */
    private fun createVSSeekerContent(): VisTable {
        val root = VisTable().apply {
            defaults().pad(3f)
        }
        
        // The bar runs from 0 to experienceForNextLevel with a step of 1. For example, 120 of 300
        // fills it to 40%, and the tooltip reads "120 / 300".
        val experienceBar = VisProgressBar(0f, message.experienceForNextLevel.toFloat(), 1f, false, barStyle).apply {
            value = message.vsSeekerCurrentExperience.toFloat()
            setTooltip("${message.vsSeekerCurrentExperience} / ${message.experienceForNextLevel}")
        }
        
        val expTable = VisTable().apply {
            add(
                getLabel(
                    "Vs. Seeker Experience",
                    "assets/ui/font/Tauri-Regular.ttf",
                    DialogColors.HEADER,
                    13
                )
            )
            add().width(10f)
            add(experienceBar).width(150f)
        }
        root.add(expTable).padBottom(8f).row()
        
        V2UI.add2PixelSeparator(root, false).fillX().padBottom(8f).row()
        
        // Disposes the cached NPC animations when the list itself is removed
        val npcDataTable = object : FlowGroup(true) {
            // super.remove() runs first, and its result is kept so the caller still gets the
            // removal outcome after the cached animations are disposed.
            override fun remove(): Boolean {
                val result = super.remove()
                val iterator = animationMap.iterator()
                while (iterator.hasNext()) {
                    iterator.next().value.dispose()
                }
                return result
            }
        }
        
        // The header keeps the same column widths and 8px spacers as the NPC rows (80, 40, 80,
        // 50), so each title sits above its column.
        val headerRow = VisTable().apply {
            add().width(66f)
            add(
                getLabel(
                    LocaleService.COMMON.get("name"),
                    "assets/ui/font/Tauri-Regular.ttf",
                    DialogColors.HEADER,
                    12
                )
            ).width(80f).apply { actor.setAlignment(Align.center) }
            add().width(8f)
            add(
                getLabel(
                    LocaleService.COMMON.get("level"),
                    "assets/ui/font/Tauri-Regular.ttf",
                    DialogColors.HEADER,
                    12
                )
            ).width(40f).apply { actor.setAlignment(Align.center) }
            add().width(8f)
            add(
                getLabel(
                    LocaleService.COMMON.get("map"),
                    "assets/ui/font/Tauri-Regular.ttf",
                    DialogColors.HEADER,
                    12
                )
            ).width(80f).apply { actor.setAlignment(Align.center) }
            add().width(8f)
            add(
                getLabel(
                    LocaleService.COMMON.get("status"),
                    "assets/ui/font/Tauri-Regular.ttf",
                    DialogColors.HEADER,
                    12
                )
            ).width(50f).apply { actor.setAlignment(Align.center) }
        }
        // The header is the first child of the vertical FlowGroup, so it stays at the top of the
        // scrolling list.
        npcDataTable.addActor(headerRow)
        
        // One row is added per NPC, in the order the message lists them.
        message.vsSeekerNpcList.forEach { vsSeekerNpc ->
            if (!animationMap.containsKey(vsSeekerNpc.spriteNum)) {
                animationMap.put(
                    vsSeekerNpc.spriteNum,
                    AnimationFactory.forClientNpc(vsSeekerNpc.spriteNum, Direction.DOWN)
                )
            }
            
            // Only the idle frame facing down is shown, so each row's image is a still sprite.
            val idleSprite = animationMap[vsSeekerNpc.spriteNum].getIdleFrame(Direction.DOWN)
            
            VisTable().apply {
                add(VisImage(idleSprite)).width(64f).height(64f)
                add().width(8f)
                add(
                    getLabel(
                        vsSeekerNpc.seekerName,
                        "assets/ui/font/Tauri-Regular.ttf",
                        DialogColors.TEXT_PRIMARY,
                        11
                    )
                ).width(80f).apply {
                    this.actor.setAlignment(Align.center)
                    this.actor.setEllipsis(true)
                }
                add().width(8f)
                add(
                    getLabel(
                        vsSeekerNpc.seekerLevel.toString(),
                        "assets/ui/font/Tauri-Regular.ttf",
                        DialogColors.VALUE,
                        11
                    )
                ).width(40f).apply { this.actor.setAlignment(Align.center) }
                add().width(8f)
                add(
                    getLabel(
                        mapsMetadataProvider[vsSeekerNpc.mapId].name,
                        "assets/ui/font/Tauri-Regular.ttf",
                        DialogColors.TEXT_PRIMARY,
                        11
                    )
                ).width(80f).apply {
                    this.actor.setAlignment(Align.center)
                    this.actor.setEllipsis(true)
                }
                add().width(8f)
                add(
                    when {
                        vsSeekerNpc.seekerLevel > message.playerLevel -> getLabel(
                            LocaleService.COMMON.get("locked"),
                            "assets/ui/font/Tauri-Regular.ttf",
                            DialogColors.LOCKED,
                            11
                        )

                        vsSeekerNpc.defeated -> getLabel(
                            LocaleService.COMMON.get("defeated"),
                            "assets/ui/font/Tauri-Regular.ttf",
                            DialogColors.DEFEATED,
                            11
                        )

                        else -> getLabel(
                            LocaleService.COMMON.get("ready"),
                            "assets/ui/font/Tauri-Regular.ttf",
                            DialogColors.READY,
                            11
                        )
                    }
                ).width(50f).apply { this.actor.setAlignment(Align.center) }
                
                npcDataTable.addActor(this)
            }
        }
        
        // Horizontal scrolling is disabled and the scroll bars do not fade, so the list scrolls
        // only vertically with a bar that stays visible.
        val scrollPane = UIUtils.getBasicScrollPane(npcDataTable).apply {
            setOverscroll(false, false)
            setFadeScrollBars(false)
            setScrollingDisabled(true, false)
        }
        // Setting scroll focus lets the mouse wheel scroll the list as soon as the dialog opens.
        stage.scrollFocus = scrollPane
        root.add(scrollPane).width(350f).height(200f).padLeft(8f).padRight(8f).row()
        
        // The recharge and use area appears only when at least one NPC is defeated. With no
        // defeated NPCs, the content ends at the list.
        val showUseButton = message.vsSeekerNpcList.any { it.defeated }
        if (showUseButton) {
            root.add().height(8f).row()
            
            // A positive cooldown replaces the button with a notice, so the seeker cannot be used
            // until secondsBeforeNextUse reaches 0.
            if (message.secondsBeforeNextUse > 0) {
                root.add(
                    getLabel(
                        LocaleService.COMMON.get(
                            "seeker_recharge_needed",
                            getFormattedVSSeekerActivationDelayTime(message.secondsBeforeNextUse)
                        ),
                        "assets/ui/font/Tauri-Regular.ttf",
                        DialogColors.TEXT_PRIMARY,
                        12
                    ).apply {
                        // Markup is enabled so the colour tags added by
                        // getFormattedVSSeekerActivationDelayTime are rendered as colours rather
                        // than shown as text.
                        style.font.data.markupEnabled = true
                        setAlignment(Align.center)
                        setWrap(true)
                    }
                ).width(300f).center()
            } else {
                UIUtils.getTintedButton(DialogColors.SUCCESS, false).also { useButton ->
                    useButton.add(
                        getLabel(
                            LocaleService.COMMON.get("use_seeker"),
                            "assets/ui/font/Tauri-Regular.ttf",
                            DialogColors.TEXT_PRIMARY,
                            12
                        )
                    ).pad(6f)
                    // onCloseDialog runs before onUseSeeker, so the caller's close handling
                    // happens first.
                    useButton.onChange {
                        onCloseDialog()
                        onUseSeeker()
                    }
                    root.add(useButton).center()
                }
            }
        }
        
        return root
    }

    /**
     * Splits the seconds into hours, minutes and seconds, builds a text, then wraps it in a libGDX
     * colour markup tag.
     */
    private fun getFormattedVSSeekerActivationDelayTime(secondsBeforeNextUse: Int): String {
        // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds. Integer division drops
        // the remainder at each step.
        val hours = secondsBeforeNextUse / 3600
        val minutes = (secondsBeforeNextUse % 3600) / 60
        val seconds = secondsBeforeNextUse % 60

        // 45 seconds gives "45 seconds", 7200 gives "2 hours", and 3725 gives "1 hours & 2
        // minutes". Leftover seconds are shown only when there are no hours or minutes.
        val timeString = when {
            hours == 0 && minutes == 0 -> "$seconds seconds"
            minutes == 0 -> "$hours hours"
            else -> "$hours hours & $minutes minutes"
        }

        return when {
            hours < 0 && minutes > 0 -> "[YELLOW]$timeString[]"
            hours < 0 && minutes == 0 -> "[GREEN]$timeString[]"
            else -> "[RED]$timeString[]"
        }
    }

    /**
     * The cached animations are disposed before the window leaves the stage through
     * super.remove().
     */
    override fun remove(): Boolean {
        val iterator = animationMap.iterator()
        while (iterator.hasNext()) iterator.next().value.dispose()

        return super.remove()
    }

    /**
     * The content is built before the title is added. The title's preferred size and the content's
     * preferred size are both read later to size the window.
     */
    init {
        background = V2UI.getBackgroundForDialogsWithTint()
        
        val content = createVSSeekerContent()
        add(content).pad(12f)
        
        padTop(16f)
        val titleTable = addCenteredTitleWithCloseButtonCommon(
            LocaleService.COMMON.get("vs_seeker_level", message.playerLevel)
                .toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE),
            -8,
            20
        )
        
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)
        // Packing before the window is added to the stage gives it its preferred size before it is
        // positioned against positionTarget.
        pack()
        
        // The window is added to the stage first, then set to close on outside clicks, then
        // positioned.
        stage.addActor(this)
        closeDialogWhenClickedOutside()
        positionBasedOnTarget(this, positionTarget)
        
        // The width is clamped to 400..500 and the height to 150..450. For example, a content
        // prefWidth of 380 gives max(title, 410), which stays within the range. A content
        // prefHeight of 500 gives a height capped at 450.
        val computedWidth = maxOf(titleTable.prefWidth, content.prefWidth + 30f).coerceAtMost(500f).coerceAtLeast(400f)
        val computedHeight = (content.prefHeight + titleTable.prefHeight + 30f).coerceAtMost(450f).coerceAtLeast(150f)
        setSize(computedWidth, computedHeight)
        pack()
    }
}
