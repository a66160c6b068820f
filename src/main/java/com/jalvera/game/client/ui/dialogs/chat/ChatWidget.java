/*
 * Groups three chat widgets, a table, a scroll pane and a label, that act as drop targets by
 * forwarding ChatActorDropListener calls to a listener given at construction. Party Pokemon, box
 * Pokemon and item-on-actor drops are passed on unchanged, and the boolean results are returned as
 * they come. An item dropped onto a party Pokemon actor is not forwarded by any of the three and
 * has no effect. The three share one forwarding pattern, so a change to drop handling usually
 * needs to be repeated in each.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.game.client.ui.dialogs.box.BoxPokemonActorDropListener;
import com.jalvera.game.client.ui.dialogs.party.PartyHudActorDropListener;
import com.jalvera.game.client.ui.widget.AutoScrollPane;

public interface ChatWidget {

    /**
     * Table form of the chat area. It holds no drop logic of its own.
     */
    class ChatTable extends VisTable implements ChatActorDropListener {
        /**
         * Receives every forwarded drop. It must not be null, since each accept method calls it
         * without a check.
         */
        private final ChatActorDropListener partyButtonAcceptor;

        ChatTable(final ChatActorDropListener partyButtonAcceptor) {
            this.partyButtonAcceptor = partyButtonAcceptor;
        }

        @Override
        public boolean accept(final PartyHudActorDropListener.PartyPokemonActor source, final Actor target) {
            return partyButtonAcceptor.accept(source, target);
        }

        @Override
        public boolean accept(final BoxPokemonActorDropListener.BoxPokemonActor boxPokemonActor) {
            return partyButtonAcceptor.accept(boxPokemonActor);
        }

        @Override
        public void accept(final int itemId, final Actor target) {
            partyButtonAcceptor.accept(itemId, target);
        }

        @Override
        public void accept(final int itemId, final PartyHudActorDropListener.PartyPokemonActor partyPokemonActor) {}
    }

    /**
     * Scroll pane around the chat content, forwarding drops like the table does.
     */
    class ChatScrollPane extends AutoScrollPane implements ChatActorDropListener {
        private final ChatActorDropListener partyButtonAcceptor;

        ChatScrollPane(final Actor widget, final ScrollPane.ScrollPaneStyle style, final ChatActorDropListener partyButtonAcceptor) {
            super(widget, style);
            this.partyButtonAcceptor = partyButtonAcceptor;

            // Limits the pane to vertical scrolling only. It turns off overscroll bounce, turns on
            // flick scrolling, and keeps scroll bars always visible, drawn over the content.
            setOverscroll(false, false);
            setFlickScroll(true);
            setFadeScrollBars(false);
            setScrollbarsOnTop(true);
            setScrollingDisabled(true, false);
        }

        @Override
        public boolean accept(final PartyHudActorDropListener.PartyPokemonActor source, final Actor target) {
            return partyButtonAcceptor.accept(source, target);
        }

        @Override
        public boolean accept(final BoxPokemonActorDropListener.BoxPokemonActor boxPokemonActor) {
            return partyButtonAcceptor.accept(boxPokemonActor);
        }

        @Override
        public void accept(final int itemId, final PartyHudActorDropListener.PartyPokemonActor partyPokemonActor) {}

        @Override
        public void accept(final int itemId, final Actor target) {
            partyButtonAcceptor.accept(itemId, target);
        }
    }

    /**
     * Single chat label that forwards drops the same way, so dropping onto text behaves the same
     * as dropping onto the table or pane.
     */
    class ChatLabel extends VisLabel implements ChatActorDropListener {
        private final ChatActorDropListener partyButtonAcceptor;

        ChatLabel(final CharSequence text, final Label.LabelStyle style, final ChatActorDropListener partyButtonAcceptor) {
            super(text, style);
            this.partyButtonAcceptor = partyButtonAcceptor;
        }

        @Override
        public boolean accept(final PartyHudActorDropListener.PartyPokemonActor source, final Actor target) {
            return partyButtonAcceptor.accept(source, target);
        }

        @Override
        public boolean accept(final BoxPokemonActorDropListener.BoxPokemonActor boxPokemonActor) {
            return partyButtonAcceptor.accept(boxPokemonActor);
        }

        @Override
        public void accept(final int itemId, final PartyHudActorDropListener.PartyPokemonActor partyPokemonActor) {}

        @Override
        public void accept(final int itemId, final Actor target) {
            partyButtonAcceptor.accept(itemId, target);
        }
    }
}
