/*
 * Shows a strip of icon buttons for server-wide events (lures, swarms, shiny charm, event charm)
 * and keeps it in step with network messages. Each handler updates shared data (the static maps on
 * LureDialog and SwarmDialog, or this panel's charm fields), adds or removes the matching button
 * in iconGroup, refreshes tooltips and notifications, and ends with hideUnhideBasedOnTotalIcons so
 * the panel is visible only while some icon exists. The icons sit inside a
 * HorizontalCollapsibleWidget that an arrow button toggles, and the collapsed state is saved and
 * restored. init must run before any handler or show/hide, because collapsibleWidget,
 * closeOpenButton and both arrow styles are lateinit and are set in createContent.
 */
package com.jalvera.game.client.ui.hud

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.HorizontalCollapsibleWidget
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.hud.dialogs.LureDialog
import com.jalvera.game.client.ui.hud.dialogs.ShinyCharmDialog
import com.jalvera.game.client.ui.hud.dialogs.SwarmDialog
import com.jalvera.game.client.ui.widget.PBOTooltip
import com.jalvera.game.client.ui.widget.TooltipPosition
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.setTooltip
import com.jalvera.game.client.util.positionBasedOnTarget

/**
 * Only mapsMetadataProvider is kept as a property here, because the button listeners and the lure
 * and swarm handlers need it for map names; the other constructor arguments go straight to
 * ModableHUDPanel.
 */
class ServerEventsStickyPanel(
    uiStage: Stage,
    ourPlayer: OurPlayer,
    mapManager: MapManager,
    gameCamera: OrthographicCamera,
    private val mapsMetadataProvider: MapMetadataProvider,
) : ModableHUDPanel(
    "server-events-sticky-panel",
    uiStage,
    ourPlayer,
    mapManager,
    gameCamera,
) {
    /**
     * Set in createContent; its style is swapped between closeStyle and openStyle by
     * updateCloseOpenButtonStyle.
     */
    lateinit var closeOpenButton: VisImageButton
    /**
     * closeStyle is the button's original "BTNArrowClose" style, shown while the panel is
     * expanded; openStyle is shown while it is collapsed.
     */
    private lateinit var closeStyle: VisImageButton.VisImageButtonStyle
    private lateinit var openStyle: VisImageButton.VisImageButtonStyle

    /**
     * Each click builds a new dialog and stores it in lureDialog so the lure handlers can close it
     * when the data changes. iconGroup is declared further down, but it is read only inside this
     * lambda, which runs on a click after construction has finished.
     */
    private val lureButton: VisImageButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNLures").withChangeListener {
        LureDialog(uiStage, mapsMetadataProvider).apply {
            lureDialog = this
            positionBasedOnTarget(iconGroup)
        }
    }
    private val swarmButton: VisImageButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNSwarms").withChangeListener {
        SwarmDialog(uiStage, mapsMetadataProvider).apply {
            swarmDialog = this
            positionBasedOnTarget(iconGroup)
        }
    }
    /**
     * The dialog gets the charm values as they are at click time; the shiny charm handlers close
     * an open dialog when those values change, so the next click shows the new values.
     */
    private val shinyCharmButton: VisImageButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNShinyCharm").withChangeListener {
        ShinyCharmDialog(uiStage, currentShinyCharmBoost, currentShinyCharmEndTime, currentShinyCharmAppliedBy).apply {
            shinyCharmDialog = this
            positionBasedOnTarget(iconGroup)
        }
    }
    /**
     * Unlike the other buttons, this one has no change listener; it only carries the tooltip set
     * by the event charm handlers.
     */
    private val eventCharmButton: VisImageButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNEventCharm")

    /**
     * The children of this group decide the panel's visibility: zero children hides the panel.
     */
    private val iconGroup: FlowGroup = FlowGroup(true)

    /**
     * These are set by the button listeners and never reset to null here; the handlers only call
     * remove() on them.
     */
    private var lureDialog: LureDialog? = null
    private var swarmDialog: SwarmDialog? = null
    private var shinyCharmDialog: ShinyCharmDialog? = null

    lateinit var collapsibleWidget: HorizontalCollapsibleWidget
        private set

    /**
     * The panel starts with no icons, so the final hideUnhideBasedOnTotalIcons call leaves it
     * invisible until the first event message arrives. The swarm tooltip is kept so the swarm
     * handlers can detach it and replace it; the lure tooltip is set once and never replaced.
     */
    override fun init() {
        lureButton.setTooltip(LocaleService.COMMON.get("active_lures"))
        swarmTooltip = swarmButton.setTooltip(LocaleService.COMMON.get("swarms_title"))

        if (isMobile()) {
            iconGroup.setSpacing(2f)
        }

        right()
        setFillParent(true)
        createContent()

        pack()
        afterInitComplete()

        hideUnhideBasedOnTotalIcons()
    }

    private fun createContent() {
        val root = VisTable().apply {
            background = atlas.getNinePatchRegion("BKG")
            // The spacers above and below the icons are 2 high on mobile and 9 high elsewhere;
            // both expressions give the same value, only written the opposite way round.
            add().height(if (isMobile()) 2f else 9f).row()
            add(iconGroup).top().row()
            add().height(if (!isMobile()) 9f else 2f).row()
            pad(4f)
        }

        collapsibleWidget = HorizontalCollapsibleWidget(
            VisTable().apply {
                add(root)
            }
        )

        closeOpenButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNArrowClose")
        // The default style is captured before updateCloseOpenButtonStyle can overwrite it;
        // otherwise the close arrow could not be restored.
        closeStyle = closeOpenButton.style
        openStyle = createImageButtonStyleFromAtlasWithTintApplied("BTNArrowOpen")

        // A toggle flips the state, updates the arrow, saves the new state, and on expanding only,
        // shows a one-time info tooltip to the left of the button.
        closeOpenButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                collapsibleWidget.isCollapsed = !collapsibleWidget.isCollapsed
                updateCloseOpenButtonStyle()
                saveCollapsedState(collapsibleWidget.isCollapsed)
                if (!collapsibleWidget.isCollapsed) {
                    showInfoTooltipIfFirstTime(closeOpenButton, TooltipPosition.LEFT)
                }
            }
        })

        // The Stack draws the background image under the arrow button.
        val collapsibleButtonTable = Stack().apply {
            add(
                VisImage(
                    TextureRegionDrawable(
                        atlas.findRegion("CollapsibleBKG")
                    )
                )
            )
            add(
                Container(closeOpenButton)
            )
        }

        // The button is added before the widget, so the arrow sits to the left of the collapsible
        // content in the right-aligned row.
        add(collapsibleButtonTable)
        add(collapsibleWidget)

        // This must run after closeOpenButton and both styles are assigned, because
        // updateCloseOpenButtonStyle reads them.
        restoreCollapsedState()
    }

    private fun restoreCollapsedState() {
        collapsibleWidget.isCollapsed = getCollapsedState()
        updateCloseOpenButtonStyle()
    }

    /**
     * The button is added only when the shared map is empty before this message is merged in.
     * Example: two messages for map 5 in a row; the first adds the button and creates the list for
     * map 5, the second just appends to that list. A notification is shown only for details that
     * name a user.
     */
    override fun handleLureActiveMessage(message: NetworkProtocol.NetworkMessage.LureActiveMessage) {
        lureDialog?.remove()
        if (LureDialog.LureData.activeLuresMap.isEmpty()) {
            iconGroup.addActor(lureButton)
        }
        message.lureDetailListList.forEach {
            if (it.hasUsedBy()) {
                ClientModule.getClientNotificationService().showNotification(
                    LocaleService.COMMON.get(
                        "lure_active",
                        it.usedBy,
                        mapsMetadataProvider.getTranslatedName(it.mapId),
                    )
                )
            }
            if (LureDialog.LureData.activeLuresMap.containsKey(it.mapId)) {
                LureDialog.LureData.activeLuresMap[it.mapId]!!.add(it)
            } else {
                LureDialog.LureData.activeLuresMap[it.mapId] = mutableListOf()
                LureDialog.LureData.activeLuresMap[it.mapId]!!.add(it)
            }
        }
        hideUnhideBasedOnTotalIcons()
    }

    /**
     * Only the entries with the matching lureId are removed. Example: map 3 holds lures 1 and 2;
     * going inactive on lure 1 leaves [2] with no notification; going inactive on lure 2 empties
     * the list, drops the map key and notifies. The button goes once no map has lures left.
     */
    override fun handleLureInactiveMessage(message: NetworkProtocol.NetworkMessage.LureInactiveMessage) {
        lureDialog?.remove()
        LureDialog.LureData.activeLuresMap[message.mapId]?.removeAll { it.lureId == message.lureId }
        if (LureDialog.LureData.activeLuresMap[message.mapId]?.isEmpty() == true) {
            LureDialog.LureData.activeLuresMap.remove(message.mapId)
            ClientModule.getClientNotificationService().showNotification(
                LocaleService.COMMON.get(
                    "lure_inactive",
                    mapsMetadataProvider.getTranslatedName(message.mapId)
                )
            )
        }
        if (LureDialog.LureData.activeLuresMap.isEmpty()) {
            lureButton.remove()
        }
        hideUnhideBasedOnTotalIcons()
    }

    /**
     * The underlying message replaces any earlier entry for the same map. The tooltip is rebuilt
     * from this map alone, so it shows only the most recently reported swarm even when several
     * maps are active.
     */
    override fun handleSwarmResetMessage(resetMessage: NetworkProtocol.NetworkMessage.SwarmResetMessage) {
        swarmDialog?.remove()

        if (SwarmDialog.SwarmData.activeSwarmMap.isEmpty()) {
            iconGroup.addActor(swarmButton)
        }
        val message = resetMessage.underlying
        SwarmDialog.SwarmData.activeSwarmMap[message.mapId] = message
        ClientModule.getClientNotificationService().showNotification(
            LocaleService.COMMON.get(
                "swarm_reset",
                mapsMetadataProvider[message.mapId].name,
            )
        )
        swarmTooltip?.detach()
        swarmTooltip = UIUtils.setInformationToolTip(
            LocaleService.COMMON.get(
                "swarms_active_tooltip",
                mapsMetadataProvider[message.mapId].name,
                DateTimeProvider.formatToClientTime(message.endTimeMillis),
            ),
            swarmButton
        )

        hideUnhideBasedOnTotalIcons()
    }

    /**
     * This works like the reset handler, but it stores the message itself and its notification
     * also shows the end time.
     */
    override fun handleSwarmActiveMessage(message: NetworkProtocol.NetworkMessage.SwarmActiveMessage) {
        swarmDialog?.remove()

        if (SwarmDialog.SwarmData.activeSwarmMap.isEmpty()) {
            iconGroup.addActor(swarmButton)
        }
        SwarmDialog.SwarmData.activeSwarmMap[message.mapId] = message
        ClientModule.getClientNotificationService().showNotification(
            LocaleService.COMMON.get(
                "swarm_active",
                mapsMetadataProvider[message.mapId].name,
                DateTimeProvider.formatToClientTime(message.endTimeMillis),
            )
        )
        swarmTooltip?.detach()
        swarmTooltip = UIUtils.setInformationToolTip(
            LocaleService.COMMON.get(
                "swarms_active_tooltip",
                mapsMetadataProvider[message.mapId].name,
                DateTimeProvider.formatToClientTime(message.endTimeMillis),
            ),
            swarmButton
        )

        hideUnhideBasedOnTotalIcons()
    }

    /**
     * Removing a map that is not in the map changes nothing, but the notification is still shown.
     * The swarm tooltip is not rebuilt here, so it can still name a swarm that is over.
     */
    override fun handleSwarmOverMessage(message: NetworkProtocol.NetworkMessage.SwarmOverMessage) {
        swarmDialog?.remove()

        SwarmDialog.SwarmData.activeSwarmMap.remove(message.mapId)
        if (SwarmDialog.SwarmData.activeSwarmMap.isEmpty()) {
            swarmButton.remove()
        }
        ClientModule.getClientNotificationService().showNotification(
            LocaleService.COMMON.get(
                "swarm_inactive",
                mapsMetadataProvider[message.mapId].name,
            )
        )
        hideUnhideBasedOnTotalIcons()
    }

    /**
     * The fields are saved for the next ShinyCharmDialog. Repeated messages do not duplicate the
     * button, since a scene2d actor has only one parent.
     */
    override fun handleShinyCharmAppliedMessage(message: NetworkProtocol.NetworkMessage.ShinyCharmApplyMessage) {
        shinyCharmTooltip?.detach()
        shinyCharmDialog?.remove()
        currentShinyCharmBoost = message.boost
        currentShinyCharmEndTime = message.endDateTimeMillis
        currentShinyCharmAppliedBy = message.appliedBy
        iconGroup.addActor(shinyCharmButton)
        shinyCharmTooltip = UIUtils.setInformationToolTip(
            LocaleService.COMMON.get(
                "shiny_charm_active",
                message.boost,
                DateTimeProvider.formatToClientTime(message.endDateTimeMillis)
            ),
            shinyCharmButton
        )
        ClientModule.getClientNotificationService().showNotification(
            LocaleService.COMMON.get(
                "shiny_charm_apply",
                message.appliedBy,
                message.boost,
                DateTimeProvider.formatToClientTime(message.endDateTimeMillis)
            )
        )
        hideUnhideBasedOnTotalIcons()
    }

    /**
     * This is the same as the applied handler but without a notification; appliedBy is cleared
     * because this message carries no applier.
     */
    override fun handleShinyCharmInProgressMessage(message: NetworkProtocol.NetworkMessage.ShinyCharmInProgressMessage) {
        shinyCharmTooltip?.detach()
        shinyCharmDialog?.remove()
        currentShinyCharmBoost = message.boost
        currentShinyCharmEndTime = message.endDateTimeMillis
        currentShinyCharmAppliedBy = null
        iconGroup.addActor(shinyCharmButton)
        shinyCharmTooltip = UIUtils.setInformationToolTip(
            LocaleService.COMMON.get(
                "shiny_charm_active",
                message.boost,
                DateTimeProvider.formatToClientTime(message.endDateTimeMillis)
            ),
            shinyCharmButton
        )
        hideUnhideBasedOnTotalIcons()
    }

    /**
     * Only the button is removed; the stored eventCharmTooltip is left as it is and is detached on
     * the next apply or in-progress message.
     */
    override fun handleEventCharmOverMessage() {
        eventCharmButton.remove()
        ClientModule.getClientNotificationService().showNotification(LocaleService.COMMON.get("event_charm_over"))
        hideUnhideBasedOnTotalIcons()
    }

    /**
     * The old tooltip is detached before a new one is attached, so repeated messages do not stack
     * listeners on the button.
     */
    override fun handleEventCharmAppliedMessage(message: NetworkProtocol.NetworkMessage.EventCharmApplyMessage) {
        eventCharmTooltip?.detach()
        iconGroup.addActor(eventCharmButton)
        eventCharmTooltip = UIUtils.setInformationToolTip(
            LocaleService.COMMON.get(
                "event_charm_active",
                message.boost,
                DateTimeProvider.formatToClientTime(message.endDateTimeMillis)),
            eventCharmButton
        )
        ClientModule.getClientNotificationService().showNotification(
            LocaleService.COMMON.get(
                "event_charm_apply",
                message.appliedBy,
                message.boost,
                DateTimeProvider.formatToClientTime(message.endDateTimeMillis))
        )
        hideUnhideBasedOnTotalIcons()
    }

    override fun handleEventCharmInProgressMessage(message: NetworkProtocol.NetworkMessage.EventCharmInProgressMessage) {
        eventCharmTooltip?.detach()
        iconGroup.addActor(eventCharmButton)
        eventCharmTooltip = UIUtils.setInformationToolTip(
            LocaleService.COMMON.get(
                "event_charm_active",
                message.boost,
                DateTimeProvider.formatToClientTime(message.endDateTimeMillis)
            ),
            eventCharmButton
        )
        hideUnhideBasedOnTotalIcons()
    }

    /**
     * The open dialog is closed too, so it cannot keep showing an expired boost; the charm fields
     * keep their last values.
     */
    override fun handleShinyCharmOverMessage() {
        shinyCharmButton.remove()
        shinyCharmDialog?.remove()
        ClientModule.getClientNotificationService().showNotification(LocaleService.COMMON.get("shiny_charm_over"))
        hideUnhideBasedOnTotalIcons()
    }

    // The panel is only shown while at least one event icon is present
    private fun hideUnhideBasedOnTotalIcons() {
        isVisible = iconGroup.children.isEmpty.not()
    }

    /**
     * These hold 0.0, 0L and null until the first shiny charm message; a click before then passes
     * those defaults to the dialog.
     */
    private var currentShinyCharmBoost: Double = 0.0
    private var currentShinyCharmEndTime: Long = 0L
    private var currentShinyCharmAppliedBy: String? = null
    private var swarmTooltip: PBOTooltip? = null
    private var shinyCharmTooltip: PBOTooltip? = null
    private var eventCharmTooltip: PBOTooltip? = null

    override fun applyTheme(theme: HUDTheme) {
        // NOOP
    }

    /**
     * Hiding collapses the widget rather than changing visibility, because visibility is reserved
     * for the icon count. The state is saved only when it actually changes.
     */
    override fun hide() {
        if (!collapsibleWidget.isCollapsed) {
            collapsibleWidget.isCollapsed = true
            updateCloseOpenButtonStyle()
            saveCollapsedState(true)
        }
    }

    override fun show() {
        if (collapsibleWidget.isCollapsed) {
            collapsibleWidget.isCollapsed = false
            updateCloseOpenButtonStyle()
            saveCollapsedState(false)
        }
    }

    /**
     * A collapsed panel shows the open arrow, and an expanded one shows the close arrow.
     */
    internal fun updateCloseOpenButtonStyle() {
        if (collapsibleWidget.isCollapsed) {
            closeOpenButton.style = openStyle
        } else {
            closeOpenButton.style = closeStyle
        }
    }
}
