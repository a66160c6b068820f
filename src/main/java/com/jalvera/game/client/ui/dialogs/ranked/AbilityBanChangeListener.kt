/*
 * Listens for change events and has the given LadderDialog rebuild its ability-ban content table
 * from the full ability set supplied at construction.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class AbilityBanChangeListener(
    private val owner: Actor,
    private val dialog: LadderDialog,
    private val allAbilities: Set<String>
) : ChangeListener() {
    override fun changed(
        event: ChangeEvent,
        actor: Actor
    ) {
        val button = owner as TextButton
        dialog.updateAbilityBanContentTable(allAbilities)
    }
}
