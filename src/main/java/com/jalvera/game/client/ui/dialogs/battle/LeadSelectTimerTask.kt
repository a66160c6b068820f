/*
 * Counts down a shared lead-selection timeout by one on each run of this libGDX timer task and
 * shows the remaining value on the battle dialog. At zero it picks the first lead automatically,
 * unless the server has already approved one, and then cancels itself.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Timer
import java.util.concurrent.atomic.AtomicInteger

class LeadSelectTimerTask(private val leadSelectionTimeOut : AtomicInteger,
                          private val battleDialog : V2BattleDialog
) : Timer.Task() {

    override fun run() {
        val currentValueOfLeadSelectionTimer = leadSelectionTimeOut.decrementAndGet()

        // With a count of 1, this run decrements it to 0 and takes the timeout branch instead of
        // updating the display.
        if (currentValueOfLeadSelectionTimer <= 0) {
            if (battleDialog.teamLeadSelectionApprovedByServer) {
                Gdx.app.log("LeadSelection", "Lead Selection already done when time was < 0. Looks like schedule was not cancelled.")
                this.cancel()
                battleDialog.leadSelectionSchedule = null
                return
            }

            Gdx.app.log("LeadSelection", "Auto selecting a lead")
            val dialog = battleDialog.teamSelectionDialog
            dialog.autoSelectFirstLead()
            this.cancel()
            battleDialog.leadSelectionSchedule = null
        } else {
            battleDialog.nameAndCountdownTable.updateTimeToSelectLead(leadSelectionTimeOut.get())
        }
    }
}
