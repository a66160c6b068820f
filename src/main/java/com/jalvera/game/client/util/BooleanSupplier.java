/*
 * No-argument callback that returns a boolean when called.
 */
package com.jalvera.game.client.util;

public interface BooleanSupplier {
    boolean get();
}
