/*
 * Wraps one localized text as a single content item.
 */
package com.jalvera.game.client.ui.dialogs.tutorials

data class ContentItem(val text: LocalizedText)
