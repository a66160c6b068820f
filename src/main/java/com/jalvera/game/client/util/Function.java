/*
 * One-argument function that maps a value to a result.
 */
package com.jalvera.game.client.util;

public interface Function<T, R> {
    R apply(T t);
}
