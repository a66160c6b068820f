/*
 * One-argument callback that takes a value and returns nothing.
 */
package com.jalvera.game.client.util;

public interface Consumer<T> {
    void accept(T t);
}
