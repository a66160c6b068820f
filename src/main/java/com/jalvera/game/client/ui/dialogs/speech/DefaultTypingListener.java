/*
 * Typing listener that forwards typing-label events to the given SpeechEventListener and records
 * when typing ends, for a speech window to query. reset clears that record before a new page
 * types.
 */
package com.jalvera.game.client.ui.dialogs.speech;

import com.badlogic.gdx.Gdx;

public class DefaultTypingListener implements PBOTypingListener {
    private boolean done;
    private final SpeechEventListener speechEventListener;

    public DefaultTypingListener(SpeechEventListener speechEventListener) {
        this.speechEventListener = speechEventListener;
    }

    @Override
    public void event(String event) {
        speechEventListener.event(event);
    }

    @Override
    public void onChar(Character character) {

    }

    @Override
    public void end() {
        done = true;
    }

    @Override
    public String replaceVariable(String s) {
        return null;
    }

    @Override
    public void reset() {
        done = false;
    }

    @Override
    public boolean isDone() {
        // A stored skip_dialog preference set to true makes every page count as finished, so input
        // always advances instead of skipping text.
        if (Gdx.app.getPreferences("PokemonBlazeOnline").getBoolean("skip_dialog", false)) {
            return true;
        }
        return done;
    }
}
