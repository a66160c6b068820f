/*
 * Callback that takes a primitive int and returns nothing.
 */
package com.jalvera.game.client.util;

public interface IntConsumer {
    void accept(int value);
}
