/*
 * Builds a popup listing tracked game events (fishing, bug, crew wars, dynamax), one row each with
 * icon, localized name, state, formatted date and relative duration. EventsDialogData holds the
 * shared event map: a full-list message replaces it and single update messages change entries in
 * place. The dialog reads that map only while it is being constructed, so an open dialog keeps the
 * rows it was built with. The full-list handler must run before a dialog is created or an update
 * arrives, because reading the lateinit map earlier throws.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.DurationParser
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel
import java.util.Locale
import kotlin.math.abs

/**
 * Construction builds the rows, styles the window and adds it to the given stage, so no separate
 * show call is needed.
 */
class EventsDialog(gameStage: Stage) : PBOWindow() {

    companion object {
        // Theme colors
        private val SCHEDULED_COLOR = Color(1f, 0.6f, 0.2f, 1f)
        private val RUNNING_COLOR = Color(0.2f, 0.8f, 0.4f, 1f)
        private val FISHING_COLOR = Color(0.2f, 0.6f, 0.9f, 1f)
        private val BUG_COLOR = Color(0.8f, 0.4f, 0.8f, 1f)
        private val CW_COLOR = Color(0.9f, 0.3f, 0.3f, 1f)
        private val DYNAMAX_COLOR = Color(0.9f, 0.8f, 0.2f, 1f)
        private val EVENT_NAME_COLOR = Color(0.95f, 0.95f, 0.95f, 1f)
        private val TIME_COLOR = Color(0.9f, 0.9f, 0.9f, 1f)
        private val DURATION_COLOR = Color(0.85f, 0.85f, 1f, 1f)
    }

    init {
        val content = createEventTimeTrackingDialog()

        background = V2UI.getBackgroundForDialogsWithTint()
        add(content).expand().top()
        padTop(12f)

        addCenteredTitleWithCloseButtonCommon(LocaleService.COMMON.get("events_title").toPBOLabel("assets/ui/font/toxigenesis.ttf", size = 16, color = V2UI.COLOR_HEADER), -10, 22)
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
        gameStage.addActor(fadeIn())
        closeDialogWhenClickedOutside()

        // pack lays out the content first, then the fixed size overrides it, so the window stays
        // 620 by 240 however many rows were added.
        pack()
        width = 620f
        height = 240f
    }

    private fun createEventTimeTrackingDialog() : VisTable {
        // Root layout
        val root = VisTable().apply { defaults().pad(6f) }
        // An empty 12-pixel cell, plus the default 6-pixel padding, leaves a gap between the title
        // and the first row.
        root.add().height(12f).row()

        // Rows are ordered by ascending stored time, so the earliest event comes first. sortedBy
        // is stable, so equal times keep the map's order.
        EventsDialogData.allEvents.values.sortedBy { it.eventDateTime }.forEach {
            val eventContent = VisTable()
            when (it.trackableEvent) {
                NetworkMessage.TrackableEvent.FISHING -> {
                    addEventDataToTable(eventContent, it, UIUtils.getTextureRegion("fishing_competition"), LocaleService.COMMON.get("fish_comp"), FISHING_COLOR)
                }
                NetworkMessage.TrackableEvent.BUG -> {
                    addEventDataToTable(eventContent, it, UIUtils.getTextureRegion("bug_competition"), LocaleService.COMMON.get("bug_comp"), BUG_COLOR)
                }
                NetworkMessage.TrackableEvent.CW -> {
                    addEventDataToTable(eventContent, it, UIUtils.getTextureRegion("crew_wars"), LocaleService.COMMON.get("crew_wars_title"), CW_COLOR)
                }
                NetworkMessage.TrackableEvent.DYNAMAX -> {
                    addEventDataToTable(eventContent, it, UIUtils.getTextureRegion("dynamax"), LocaleService.COMMON.get("dynamax_invasion"), DYNAMAX_COLOR)
                }
                NetworkMessage.TrackableEvent.UNKNOWN -> {
                    // Returning from the lambda skips only this event, like continue, so UNKNOWN
                    // events get no row.
                    return@forEach
                }
            }
            root.add(eventContent).row()
        }

        return root
    }

    private fun addEventDataToTable(eventContent: VisTable, eventData: EventTimeTrackingData, eventIconRegion: TextureRegionDrawable, eventName: String, eventColor: Color) {
        // The dynamax icon is drawn 24 pixels high and every other icon 30, all 28 pixels wide.
        eventContent.add(VisImage(eventIconRegion)).width(28f).height(if (eventData.trackableEvent == NetworkMessage.TrackableEvent.DYNAMAX) 24f else 30f)
        eventContent.add().width(16f)
        eventContent.add(eventName.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", size = 14, eventColor)).width(130f)
        eventContent.add().width(4f)

        val isRunning = eventData.trackableEventState == NetworkMessage.TrackableEventState.RUNNING
        // Any state other than RUNNING uses the scheduled color.
        val stateColor = if (isRunning) RUNNING_COLOR else SCHEDULED_COLOR
        // The state's enum name, lowercased with a fixed English locale, is used as the
        // localization key, so RUNNING looks up "running" whatever the device locale is.
        eventContent.add(LocaleService.COMMON.get(eventData.trackableEventState.toString().lowercase(Locale.ENGLISH)).toPBOLabel("assets/ui/font/Tauri-Regular.ttf", size = 14, stateColor)).width(70f)
        eventContent.add().width(12f)

        val dateTimeLabelText = DateTimeProvider.formatToMediumClientDateTime(eventData.eventDateTime)
        eventContent.add(dateTimeLabelText.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", size = 14, TIME_COLOR)).width(200f)
        eventContent.add().width(4f)

        val dateDuration = DateTimeProvider.getDurationLeftFromNow(eventData.eventDateTime)
        val durationDate = DurationParser.from(dateDuration)
        if (eventData.trackableEventState == NetworkMessage.TrackableEventState.RUNNING) {
            // abs makes the shown number non-negative whatever sign the duration has, so -3 hours
            // would read as 3. The two branches differ only in the text key: running events use
            // the time-left wording, all others the starts-in wording.
            eventContent.add(LocaleService.COMMON.get("event_duration_left", abs(durationDate.number), durationDate.unit).toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DURATION_COLOR)).width(60f)
            eventContent.add().width(4f)
        } else {
            eventContent.add(LocaleService.COMMON.get("event_in_duration", abs(durationDate.number), durationDate.unit).toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DURATION_COLOR)).width(60f)
            eventContent.add().width(4f)
        }
    }

    object EventsDialogData {
        /**
         * Keyed by event type, so each type has at most one entry.
         */
        lateinit var allEvents: Map<NetworkMessage.TrackableEvent, EventTimeTrackingData>

        fun handle(message: NetworkMessage.AllEventTrackingDataMessage) {
            // Replaces the whole map, so events missing from the message disappear. If a type
            // appears twice, associate keeps the last one.
            allEvents = message.eventTimeTrackingUpdateDataMessageList.associate {
                it.trackableEvent to EventTimeTrackingData(
                    trackableEvent = it.trackableEvent,
                    trackableEventState = it.trackableEventState,
                    eventDateTime = it.stateDateTime,
                )
            }
        }

        fun handle(message: NetworkMessage.EventTimeTrackingUpdateDataMessage) {
            // Updates for an event type that is not in the map are ignored. The entry's object is
            // changed in place, so any code holding that object sees the new values.
            allEvents[message.trackableEvent]?.let {
                it.trackableEventState = message.trackableEventState
            }
            allEvents[message.trackableEvent]?.let {
                it.eventDateTime = message.stateDateTime
            }
        }
    }

    /**
     * State and time are vars so that update messages can change an entry without rebuilding the
     * map.
     */
    data class EventTimeTrackingData(
        val trackableEvent: NetworkMessage.TrackableEvent,
        var trackableEventState: NetworkMessage.TrackableEventState,
        var eventDateTime: Long
    )
}
