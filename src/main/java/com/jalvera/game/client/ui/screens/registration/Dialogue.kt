/*
 * Holds the sentences of one dialogue in one language.
 */
package com.jalvera.game.client.ui.screens.registration

data class Dialogue(val language: String, val sentences: List<String>)
