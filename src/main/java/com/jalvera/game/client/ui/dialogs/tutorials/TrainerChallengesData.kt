package com.jalvera.game.client.ui.dialogs.tutorials

/**
 * Represents the root structure of the trainer challenges JSON file.
 *
 * @property challenges List of all available trainer challenges
 */
data class TrainerChallengesData(
    val challenges: List<ChallengeInfo>
)
