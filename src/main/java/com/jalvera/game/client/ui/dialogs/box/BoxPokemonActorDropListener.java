/*
 * Lets a drop target decide whether it takes a boxed pokemon actor, identified by box number and
 * database id; by default it refuses.
 */
package com.jalvera.game.client.ui.dialogs.box;

public interface BoxPokemonActorDropListener {

    interface BoxPokemonActor {

        int getBoxNumber();
        long getDatabaseId();
    }

    default boolean accept(BoxPokemonActor boxPokemonActor) {
        return false;
    }
}
