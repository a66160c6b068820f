/*
 * Immutable holder for the integer id of a held item.
 */
package com.jalvera.game.client.entity.pokemon;

public class HeldItem {

    private final int id;

    public HeldItem(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

}
