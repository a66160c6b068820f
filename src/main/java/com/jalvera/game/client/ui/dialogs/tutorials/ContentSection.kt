package com.jalvera.game.client.ui.dialogs.tutorials

/**
 * Represents a single section of tutorial content
 */
data class ContentSection(
    val type: SectionType,
    val text: LocalizedText? = null,
    val items: List<ContentItem>? = null
)
