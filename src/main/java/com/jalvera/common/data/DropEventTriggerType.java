/*
 * Maps the trigger ordinal from the server back to a constant; an ordinal other than 0 or 1 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.jalvera.common.data;

/**
 * What makes a wild Pokemon drop its items. The server sends the ordinal, so the order must not
 * change; the lower-case name is the locale key shown as "dropped after".
 */
public enum DropEventTriggerType {
    DEFEAT,
    CATCH;

    public static DropEventTriggerType fromOrdinal(int ordinal) {
        return values()[ordinal];
    }
}
