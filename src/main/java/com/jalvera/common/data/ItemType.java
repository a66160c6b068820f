/*
 * Item categories, each with a display name and a priority number that does not follow declaration
 * order.
 */
package com.jalvera.common.data;

public enum ItemType {
    GENERAL_ITEMS("General Items", 5),
    HOLD_ITEMS("Hold Items", 4),
    MEDICINE("Medicine", 1),
    BERRIES("Berries", 6),
    MACHINES("Machines", 7),
    POKEBALLS("Pokeballs", 2),
    BATTLE_ITEMS("Battle Items", 3),
    SELLING_ITEMS("Selling Items", 8),
    SPAWN_ITEM("Spawn Item", 9),
    CUSTOMISATION("Customisation", 10);

    /**
     * Display name, the only text getValueFromString compares against.
     */
    private final String type;
    private final int priority;

    ItemType(final String type, final int priority) {
        this.type = type;
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Compares display names ignoring case, so "hold items" gives HOLD_ITEMS; underscored constant
     * names such as "HOLD_ITEMS", and null, throw IllegalArgumentException.
     */
    public static ItemType getValueFromString(String value) {
        for (int i = 0; i < ItemType.values().length; i++) {
            if (ItemType.values()[i].type.equalsIgnoreCase(value)) {
                return ItemType.values()[i];
            }
        }

        throw new IllegalArgumentException("Could not locate enum with given value " + value);
    }

    public String getType() {
        return type;
    }
}
