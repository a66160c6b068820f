/*
 * Callback that takes a primitive long and returns nothing.
 */
package com.jalvera.game.client.util;

public interface LongConsumer {
    void accept(long value);
}
