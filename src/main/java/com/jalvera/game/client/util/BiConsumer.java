/*
 * Two-argument callback that consumes both values and returns nothing.
 */
package com.jalvera.game.client.util;

public interface BiConsumer<T, U> {
    void accept(T t, U u);
}
