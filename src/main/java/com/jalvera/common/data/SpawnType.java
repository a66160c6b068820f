/*
 * Lists the three encounter methods, whose icon regions are icon_land, icon_surf and icon_fishing.
 */
package com.jalvera.common.data;

/**
 * How a wild Pokemon is met. The server sends the ordinal or the name, so the order and names must
 * not change; the pokedex shows the region "icon_" + the lower-case name.
 */
public enum SpawnType {
    LAND,
    SURF,
    FISHING
}
