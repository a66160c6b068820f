package com.jalvera.game.client.ui.dialogs.tutorials

/**
 * Defines the types of content sections that can be displayed.
 */
enum class SectionType {
    /** Plain text paragraph */
    TEXT,

    /** List of items */
    LIST,

    /** Image */
    IMAGE,

    /** Section heading or title */
    HEADING
}
