/*
 * Provides an auto-scrolling pane that also acts as a drop target for party pokemon actors,
 * passing every accept decision to the listener given at construction.
 */
package com.jalvera.game.client.ui.dialogs.box;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.jalvera.game.client.ui.dialogs.party.PartyHudActorDropListener;
import com.jalvera.game.client.ui.widget.AutoScrollPane;

public class PartyPokemonButtonAcceptorScrollPane extends AutoScrollPane implements PartyHudActorDropListener {

    private final PartyHudActorDropListener partyButtonAcceptor;

    public PartyPokemonButtonAcceptorScrollPane(Actor widget, ScrollPane.ScrollPaneStyle style, PartyHudActorDropListener partyButtonAcceptor) {
        super(widget, style);
        this.partyButtonAcceptor = partyButtonAcceptor;
    }

    /**
     * Returns whatever the wrapped acceptor decides and adds no rule of its own; a null acceptor
     * would throw here.
     */
    @Override
    public boolean accept(PartyPokemonActor partyPokemonActor, Actor collidedActor) {
        return partyButtonAcceptor.accept(partyPokemonActor, collidedActor);
    }
}
