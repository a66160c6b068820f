/*
 * Forwards game events to a GameAnalytics client that arrives through setGameAnalytics after
 * construction. Until that setter runs, every call does nothing, because each one goes through the
 * nullable reference. Every send is wrapped in a catch-all, so an analytics failure never reaches
 * the caller. Donations become business events, gym results become progression events, and shop,
 * asset-download and tutorial actions become design events.
 */
package com.jalvera.game.client.util

import com.jalvera.common.network.message.NetworkProtocol
import de.golfgl.gdxgameanalytics.GameAnalytics
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class GameAnalyticsService @Inject constructor() {

    private var gameAnalytics: GameAnalytics? = null

    /**
     * Replaces any earlier client. Events sent before this call are dropped, not queued.
     */
    fun setGameAnalytics(gameAnalytics: GameAnalytics) {
        this.gameAnalytics = gameAnalytics
    }

    fun setCustomOurPlayer(username: String) {
        try {
            gameAnalytics?.setCustom1(username)
        } catch (_: Throwable) {
        }
    }

    fun logDonationSuccess(message: NetworkProtocol.NetworkMessage.DonationSuccessThanksMessage) {
        try {
            // When a GBP amount is present, it is scaled to hundredths and truncated by toInt. For
            // example, 2.5 becomes 250.
            if (message.hasDonationAmountInGBP()) {
                gameAnalytics?.submitBusinessEvent(
                    "gems",
                    "gems",
                    (message.donationAmountInGBP * 100).toInt(),
                    "GBP"
                )
            } else {
                // With no GBP amount, the gem count is passed as the amount, still labelled with
                // the GBP currency.
                gameAnalytics?.submitBusinessEvent(
                    "gems",
                    "gems",
                    message.gemsReceived,
                    "GBP"
                )
            }
        } catch (_: Throwable) {
        }
    }

    fun handleGymVictoryMessage(message: NetworkProtocol.NetworkMessage.GymVictoryMessage) {
        try {
            // The progression id is "gym_" followed by the gym number, so gym 3 gives "gym_3". The
            // two deeper progression levels are left empty.
            gameAnalytics?.submitProgressionEvent(
                GameAnalytics.ProgressionStatus.Complete,
                "gym_" + message.gymNumber,
                "",
                ""
            )
        } catch (_: Throwable) {
        }
    }

    fun handleGymFailMessage(message: NetworkProtocol.NetworkMessage.GymFailMessage) {
        try {
            gameAnalytics?.submitProgressionEvent(
                GameAnalytics.ProgressionStatus.Fail,
                "gym_" + message.gymNumber,
                "",
                ""
            )
        } catch (_: Throwable) {
        }
    }

    fun sendDonatorShopOpened() {
        try {
            gameAnalytics?.submitDesignEvent("donator_shop_opened")
        } catch (_: Throwable) {
        }
    }

    fun sendGameServerAssetDownloadedSuccessMessage() {
        try {
            gameAnalytics?.submitDesignEvent("asset_download_success")
        } catch (_: Throwable) {
        }
    }

    fun sendGameServerAssetDownloadedFailureMessage() {
        try {
            gameAnalytics?.submitDesignEvent("asset_download_failure")
        } catch (_: Throwable) {
        }
    }

    fun tutorialStarted(tutorialName: String) {
        try {
            gameAnalytics?.submitDesignEvent("tutorial:${tutorialName}:started")
        } catch (_: Throwable) {
        }
    }

    fun tutorialCompleted(tutorialName: String, durationSeconds: Int) {
        try {
            // The duration travels as the event's numeric value, converted to a float.
            gameAnalytics?.submitDesignEvent("tutorial:${tutorialName}:completed", durationSeconds.toFloat())
        } catch (_: Throwable) {
        }
    }

    fun tutorialSkipped(tutorialName: String) {
        try {
            gameAnalytics?.submitDesignEvent("tutorial:${tutorialName}:skipped")
        } catch (_: Throwable) {
        }
    }

}
