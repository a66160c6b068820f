/*
 * Turns fishing and bug-catching competition network messages into notifications, chat lines and
 * HUD changes. The overload of handle that runs is picked by the message type. Fishing notices use
 * one colour and bug notices another, both defined once in the companion. Start and end messages
 * change the HUD first and then announce the change, while leaderboard messages go straight to the
 * HUD with no text.
 */
package com.jalvera.game.client.ui.dialogs.competition

import com.badlogic.gdx.graphics.Color
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BugCompetitionCaughtBugPointsMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BugCompetitionLeaderboardUpdateMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BugCompetitionOverMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BugCompetitionRankUpdateMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BugCompetitionStartedMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.FishingCompetitionCaughtFishWeightMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.FishingCompetitionLeaderboardUpdateMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.FishingCompetitionOverMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.FishingCompetitionStartedMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.FishingRankUpdateMessage
import com.jalvera.game.client.ui.ClientNotificationService
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.hud.HUDManager

class CompetitionUIService(
    private val notificationService: ClientNotificationService,
    private val hudManager: HUDManager
) {

    /**
     * Both rank overloads fill the rank into the same player_rank_update text and differ only in
     * colour.
     */
    fun handle(message: FishingRankUpdateMessage) {
        val newRankPlayerNotificationString = localeService.get(
            "player_rank_update",
            message.rank
        )
        notificationService.showNotification(newRankPlayerNotificationString, fishCompetitionColorCode)
    }

    fun handle(message: BugCompetitionRankUpdateMessage) {
        val newRankPlayerNotificationString = localeService.get(
            "player_rank_update",
            message.rank
        )
        notificationService.showNotification(newRankPlayerNotificationString, bugCompetitionColorCode)
    }

    /**
     * The fish name is looked up from the Pokédex number, and the weight goes into the text
     * exactly as the message carries it, with no formatting here.
     */
    fun handle(message: FishingCompetitionCaughtFishWeightMessage) {
        val caughtFishWeightNotificationString = localeService.get(
            "fishing_caught_fish_weight",
            PokemonUIUtils.getTranslatedName(message.pokedexNum),
            message.weight
        )
        notificationService.showNotification(caughtFishWeightNotificationString, fishCompetitionColorCode)
    }

    fun handle(message: BugCompetitionCaughtBugPointsMessage) {
        val bugCaughtBugscoredMessageString =
            localeService.get(
                "bug_competition_caught_score",
                PokemonUIUtils.getTranslatedName(message.pokedexNum),
                message.pointsScored
            )
        notificationService.showNotification(bugCaughtBugscoredMessageString, bugCompetitionColorCode)
    }

    /**
     * Takes no message because the text has no variable parts, and unlike the other bug notices it
     * goes through showChatNotification rather than showNotification.
     */
    fun handleMaxBugsCaughtInThisCompetitionMessage() {
        val maxBugsCaughtInThisCompetitionMessageString =
            localeService["max_bugs_caught"]
        notificationService.showChatNotification(maxBugsCaughtInThisCompetitionMessageString, bugCompetitionColorCode)
    }

    /**
     * Leaderboard updates carry no text of their own; the whole message is handed to the HUD to
     * apply.
     */
    fun handle(message: FishingCompetitionLeaderboardUpdateMessage) {
        hudManager.updateFishingLeaderboard(message)
    }

    fun handle(message: BugCompetitionLeaderboardUpdateMessage) {
        hudManager.updateBugCompetitionLeaderboard(message)
    }

    /**
     * The HUD is shown before the start notice, so the competition display is already in place
     * when the notice appears.
     */
    fun handle(message: FishingCompetitionStartedMessage) {
        hudManager.showFishingCompetition(message)
        val competitionStartedNotificationString = localeService["fishing_competition_started_notification"]
        notificationService.showNotification(competitionStartedNotificationString, fishCompetitionColorCode)
    }

    fun handle(message: BugCompetitionStartedMessage) {
        hudManager.showBugCompetition(message)
        val competitionStartedNotificationString = localeService["bug_competition_started_notification"]
        notificationService.showNotification(competitionStartedNotificationString, bugCompetitionColorCode)
    }

    fun handle(message: FishingCompetitionOverMessage) {
        hudManager.removeFishingCompetitionIcon()
        val competitionOverString = localeService["fishing_competition_over"]
        notificationService.showNotification(competitionOverString, fishCompetitionColorCode)
        // Each entry in topThreeList becomes one chat line, in list order, holding the name, rank,
        // translated fish name and weight; an empty list leaves only the over notice.
        message.topThreeList.forEach {
            val resultString = localeService[
                    "fishing_rank_result",
                    it.username,
                    it.rank,
                    PokemonUIUtils.getTranslatedName(it.fishDexNumber),
                    it.weightOfFish
            ]
            notificationService.showChatNotification(resultString, fishCompetitionColorCode)
        }
    }

    fun handle(message: BugCompetitionOverMessage) {
        hudManager.removeBugCompetition()
        val competitionOverString = localeService["bug_competition_over"]
        notificationService.showNotification(competitionOverString)
        // Bug results list the score, bugs caught and Poké Balls used instead of a catch, and each
        // line uses the bug colour.
        message.topThreeList.forEach {
            val resultString = localeService[
                    "bug_rank_result",
                    it.username,
                    it.rank,
                    it.totalScore,
                    it.totalBugsCaught,
                    it.totalPokeballsUsed
            ]
            notificationService.showChatNotification(resultString, bugCompetitionColorCode)
        }
    }

    /**
     * All text comes from the shared_messages locale bundle, and the two colours are parsed from
     * hex once and reused for every notice.
     */
    companion object {
        private val localeService = LocaleService.of("shared_messages")
        private val bugCompetitionColorCode = Color.valueOf("8BB6AA")
        private val fishCompetitionColorCode = Color.valueOf("8CB7FF")
    }

}
