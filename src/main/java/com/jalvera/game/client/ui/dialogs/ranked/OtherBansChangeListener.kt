/*
 * On any change event, has the given LadderDialog rebuild its other-bans content table from the
 * PartyClauseType set fixed at construction; the event and its actor are not read.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.jalvera.common.battle.PartyClauseType
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class OtherBansChangeListener(
    private val owner: Actor,
    private val dialog: LadderDialog,
    private val otherBans: Set<PartyClauseType>
) : ChangeListener() {
    override fun changed(
        event: ChangeEvent,
        actor: Actor
    ) {
        val button = owner as TextButton
        dialog.updateOthersBanContentTable(otherBans)
    }
}
