/*
 * Holds one challenge entry: its category, localized title, order number, completion flag and
 * content sections.
 */
package com.jalvera.game.client.ui.dialogs.tutorials

data class ChallengeInfo(
    val id: String,
    val category: ChallengeCategory,
    val title: LocalizedText,
    val order: Int,
    val completed: Boolean,
    val sections: List<ContentSection>
)
