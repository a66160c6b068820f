/*
 * Both drop callbacks throw by default, so an implementer overrides only the drop target it
 * supports.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.jalvera.game.client.ui.dialogs.party.PartyHudActorDropListener

interface ItemActorDropListener {
    fun accept(
        itemId: Int,
        droppedActor: Actor,
    ) {
        // error throws IllegalStateException for any overload left unimplemented.
        error("Cannot be invoked")
    }

    fun accept(
        itemId: Int,
        partyPokemonActor: PartyHudActorDropListener.PartyPokemonActor,
    ) {
        error("Cannot be invoked")
    }
}
