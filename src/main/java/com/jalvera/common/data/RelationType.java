/*
 * Gives each relation the id that relation entries carry, read directly through the public field.
 */
package com.jalvera.common.data;

/**
 * A player's relation to another; id is the value the server puts in a relation entry.
 */
public enum RelationType {
    FRIEND(0),
    BLOCKED(1);

    public final int id;

    RelationType(int id) {
        this.id = id;
    }
}
