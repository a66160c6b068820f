/*
 * No-argument source that returns a value of type T.
 */
package com.jalvera.game.client.util;

public interface Supplier<T> {
    T get();
}
