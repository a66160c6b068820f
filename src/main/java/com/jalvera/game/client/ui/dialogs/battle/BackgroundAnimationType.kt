/*
 * Lists the two background animation modes a battle dialog can use.
 */
package com.jalvera.game.client.ui.dialogs.battle

enum class BackgroundAnimationType {
    STATIC,
    PLAYER_TO_ENEMY
}
