/*
 * Adds completion checking and resetting to the typing-label listener contract.
 */
package com.jalvera.game.client.ui.dialogs.speech;

import com.rafaskoberg.gdx.typinglabel.TypingListener;

public interface PBOTypingListener extends TypingListener {
    boolean isDone();

    void reset();
}
