/*
 * Single-method contract that takes an x, y position and returns a boolean.
 */
package com.jalvera.game.client.entity.player.npc;

public interface NpcTrigger {
    boolean trigger(float x, float y);

}
