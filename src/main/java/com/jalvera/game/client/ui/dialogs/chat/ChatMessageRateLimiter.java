/*
 * Allows at most one chat send per second, with the clock starting when the limiter is built.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ChatMessageRateLimiter {

    private static final int LIMIT = 1000;
    private long lastGlobalInstant;

    @Inject
    public ChatMessageRateLimiter() {
        lastGlobalInstant = System.currentTimeMillis();
    }

    boolean shouldPass() {
        // The comparison is strict: at exactly 1000 ms it refuses, and at 1001 ms it passes and
        // restarts the window.
        if(System.currentTimeMillis() - lastGlobalInstant > LIMIT) {
            lastGlobalInstant = System.currentTimeMillis();
            return true;
        }
        return false;
    }
}
