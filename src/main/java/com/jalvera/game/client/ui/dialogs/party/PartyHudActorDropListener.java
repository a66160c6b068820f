/*
 * Callback for dropping a party Pokémon actor onto another actor; by default, accept turns down
 * every drop.
 */
package com.jalvera.game.client.ui.dialogs.party;

import com.badlogic.gdx.scenes.scene2d.Actor;

public interface PartyHudActorDropListener {
    default boolean accept(PartyPokemonActor actor, Actor collidedActor) {
        return false;
    }

    interface PartyPokemonActor {

        int getPartyNumber();

        long getDatabaseId();

    }
}
