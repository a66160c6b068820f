/*
 * Refreshes the clock label and, on a change of three-hour light period, the map lights, both from
 * act on every frame.
 */
package com.jalvera.game.client.ui.hud

import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.clock.TimeOfDay
import org.joda.time.format.DateTimeFormat

/**
 * The game clock of the map panel: the panel's time label, kept at the current UTC time, with the
 * day/night explanation as its tooltip. When the clock enters another light period (the game's
 * lighting changes every three hours), the map's lights are set for it.
 */
internal class DateTimeTable(
    private val panel: MapNameAndEventsPanel,
    private val mapManager: MapManager
) : VisTable() {

    /**
     * "hh" is the 12-hour clock without AM or PM, so 13:05 shows as 01:05.
     */
    private val format = DateTimeFormat.forPattern("hh:mm")
    /**
     * -1 matches no minute of the day, so the first act always sets the label.
     */
    private var shownMinute = -1
    private var lightPeriod = currentLightPeriod()

    init {
        add(panel.timeLabel)
        UIUtils.createTooltipAndAttachToActor(panel.getClockTooltip(), this)
    }

    override fun act(delta: Float) {
        super.act(delta)
        val now = DateTimeProvider.now()
        if (now.minuteOfDay != shownMinute) {
            shownMinute = now.minuteOfDay
            panel.timeLabel.setText(format.print(now))
        }
        val period = currentLightPeriod()
        // While a map loads, lightPeriod keeps its old value, so the change is applied on the
        // first frame after loading ends.
        if (period != lightPeriod && !mapManager.isMapLoading) {
            lightPeriod = period
            TimeOfDay.getCurrentTimeOfDay().getEnvironmentAndSetMapLights(mapManager)
        }
    }

    /**
     * Hours 0 to 23 fall into periods 0 to 7, e.g. 14 / 3 = 4, the period from 12:00 to 14:59.
     */
    private fun currentLightPeriod(): Int = DateTimeProvider.now().hourOfDay / 3
}
