/*
 * Lists the three directions in which the progress bar fills.
 */
package com.jalvera.game.client.ui.widget

enum class FillDirection { LEFT_TO_RIGHT, RIGHT_TO_LEFT, BOTTOM_TO_TOP }
