/*
 * One-argument check that returns true or false for a value.
 */
package com.jalvera.game.client.util;

public interface Predicate<T> {
    boolean test(T t);
}
