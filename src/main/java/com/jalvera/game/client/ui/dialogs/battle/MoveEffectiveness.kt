/*
 * Lists the effectiveness categories that MoveAnimation's attack hooks receive.
 */
package com.jalvera.game.client.ui.dialogs.battle

enum class MoveEffectiveness {
    NA, NO_EFFECT, NOT_VERY_EFFECTIVE, SUPER_EFFECTIVE
}
