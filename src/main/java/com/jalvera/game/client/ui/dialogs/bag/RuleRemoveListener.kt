/*
 * Removes the rule at a fixed index from the shared list, then calls the refresh callback so the
 * caller can rebuild its rule rows.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton

class RuleRemoveListener(
    private val source: Actor,
    private val rulesList: MutableList<Any?>,
    private val index: Int,
    private val refreshCallback: () -> Unit
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val actorAsButton = source as VisImageButton
        // The index is fixed when the listener is created, so it points at the intended rule only
        // while the list is unchanged since then.
        rulesList.removeAt(index)
        refreshCallback()
    }
}
