/*
 * Typing listener that only records whether typing has ended: events and characters are ignored,
 * and isDone has no preference override like DefaultTypingListener's.
 */
package com.jalvera.game.client.ui.dialogs.speech;

public class NotSkippableTypingListener implements PBOTypingListener {
    private boolean done;

    @Override
    public String replaceVariable(String variable) {
        return null;
    }

    @Override
    public void onChar(Character character) {

    }

    @Override
    public void end() {
        this.done = true;
    }

    @Override
    public void event(String eventName) {

    }

    @Override
    public void reset() {
        this.done = false;
    }

    @Override
    public boolean isDone() {
        return done;
    }
}
