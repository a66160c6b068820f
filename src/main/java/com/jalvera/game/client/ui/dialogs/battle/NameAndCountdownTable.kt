/*
 * Lays out a header row with both trainers' names and a central label that shows either the move
 * countdown or the lead-selection countdown. Names longer than 18 characters are shortened before
 * they reach their labels. The show methods set the text and make the label visible, while the
 * update methods only change the text, so a show call is expected first.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.toShadowPBOLabel

import java.util.concurrent.atomic.AtomicInteger

class NameAndCountdownTable(params: BattleContext) : VisTable() {
    companion object {
        private val localeService = LocaleService.of("battle_messages")
    }

    private val secondsLabel: VisLabel = "".toPBOLabel("assets/ui/font/toxigenesis.ttf", 16)

    init {

        // Names are shortened by truncate first, and the label's own ellipsis handles text that
        // still overflows 185px.
        val ourNameLabel = truncate(params.ourName).toShadowPBOLabel("assets/ui/font/toxigenesis.ttf", 20)
        ourNameLabel.setEllipsis("...")
        ourNameLabel.setAlignment(Align.center)
        add(ourNameLabel).width(185F).expand().center()

        secondsLabel.setAlignment(Align.center)
        add(secondsLabel).width(520F).center()

        val opponentNameLabel = truncate(params.oppositionName).toShadowPBOLabel("assets/ui/font/toxigenesis.ttf", 20)
        opponentNameLabel.setEllipsis("...")
        opponentNameLabel.setAlignment(Align.center)
        add(opponentNameLabel).width(184.toFloat()).padRight(4.toFloat()).center()
    }

    /**
     * Colour bands: 10 or less is ERROR, 11 to 20 is WARNING, above that TEXT_PRIMARY, so 15
     * seconds shows WARNING.
     */
    fun showUpdatedMoveTime(secondsLeft: Int, fullBattleSecondsLeft: Int) {
        secondsLabel.setText(localeService.get("seconds_left", fullBattleSecondsLeft, secondsLeft))
        secondsLabel.setColor(when {
            secondsLeft <= 10 -> DialogColors.ERROR
            secondsLeft <= 20 -> DialogColors.WARNING
            else -> DialogColors.TEXT_PRIMARY
        })
    }

    fun showTimerLabel(battleMoveTimeout: Int, fullBattleTimeout: AtomicInteger) {
        // The atomic counter is read only once here; later changes show up only through
        // showUpdatedMoveTime.
        showUpdatedMoveTime(battleMoveTimeout, fullBattleTimeout.get())
        secondsLabel.setVisible(true)
    }

    fun showLeadSelectionTimerLabel(timeToSelectLead: Int) {
        updateTimeToSelectLead(timeToSelectLead)
        secondsLabel.setVisible(true)
    }

    fun addWaitingForOpponentMessageForTeamLead() {
        // Only the text changes, so the colour from the last countdown remains.
        secondsLabel.setText(localeService.get("waiting_for_opponent"))
    }

    fun updateTimeToSelectLead(timeToSelectLead: Int) {
        secondsLabel.setText(localeService.get("lead_selection_seconds_left", timeToSelectLead))
        secondsLabel.setColor(when {
            timeToSelectLead <= 10 -> DialogColors.ERROR
            timeToSelectLead <= 20 -> DialogColors.WARNING
            else -> DialogColors.TEXT_PRIMARY
        })
    }

    private fun truncate(name: String): String {
        // Exactly 18 characters is kept whole; longer names keep their first 15 characters,
        // trimmed, plus "...", giving at most 18.
        return if (name.length > 18) {
            name.substring(0, 15).trim() + "..."
        } else {
            name
        }
    }
}
