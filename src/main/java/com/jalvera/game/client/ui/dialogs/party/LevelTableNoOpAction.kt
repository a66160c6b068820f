/*
 * A callback that does nothing, passed where the skill window expects an action.
 */
package com.jalvera.game.client.ui.dialogs.party

internal object LevelTableNoOpAction : (() -> Unit) {
    override fun invoke() {}
}
