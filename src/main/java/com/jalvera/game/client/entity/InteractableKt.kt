/*
 * Chooses which way an interacted npc should face, so it looks toward the entity that interacted
 * with it, by comparing the two positions on each axis.
 */
@file:JvmName("InteractableKt")

package com.jalvera.game.client.entity

import com.badlogic.gdx.math.Vector2
import com.jalvera.common.network.message.NetworkProtocol

/** Get the facing direction basing it on a position  */
fun getFacingBasedOnPosition(
    interactedNpc: Movable,
    entityWhichHasInteracted: Movable
): NetworkProtocol.NetworkMessage.Direction {
    val interactedNpcPosition = interactedNpc.position
    val entityWhichHasInteractedPosition: Vector2 = entityWhichHasInteracted.position
    // X is compared before y, so any horizontal offset wins: an entity at (5,3) beside an npc at
    // (4,4) gives RIGHT, never DOWN.
    return if (entityWhichHasInteractedPosition.x > interactedNpcPosition.x) {
        NetworkProtocol.NetworkMessage.Direction.RIGHT
    } else if (entityWhichHasInteractedPosition.x < interactedNpcPosition.x) {
        NetworkProtocol.NetworkMessage.Direction.LEFT
    } else if (entityWhichHasInteractedPosition.y > interactedNpcPosition.y) {
        NetworkProtocol.NetworkMessage.Direction.UP
    } else if (entityWhichHasInteractedPosition.y < interactedNpcPosition.y) {
        NetworkProtocol.NetworkMessage.Direction.DOWN
    } else {
        // Same position, keep the current facing
        interactedNpc.facing
    }
}
