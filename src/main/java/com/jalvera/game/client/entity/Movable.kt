package com.jalvera.game.client.entity

import com.badlogic.gdx.math.Vector2
import com.jalvera.common.network.message.NetworkProtocol

/**
 * Movable entity
 */
interface Movable {
    /** Position on screen  */
    val position: Vector2

    /** Update our movement cycle  */
    fun move()

    /**
     * Facing is kept when an interaction happens at the same position.
     */
    var facing: NetworkProtocol.NetworkMessage.Direction

    /** Add to our movement queue, which allows tracking of movement  */
    fun queueMovement(direction: NetworkProtocol.NetworkMessage.Direction)
}
