package com.jalvera.game.client.entity.player.npc

import com.badlogic.gdx.math.Vector2
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.game.client.entity.BasicPlayer

/**
 * Offsets the pickaxe from the owner by facing, e.g. facing LEFT at (100, 50) gives (92, 46). Any
 * other direction reuses the owner's position as a copy.
 */
private fun BasicPlayer.getPositionBasedOnOwner(): Vector2 {
    return when(this.facing) {
        NetworkMessage.Direction.LEFT -> Vector2(this.position.x-8, this.position.y-4)
        NetworkMessage.Direction.RIGHT -> Vector2(this.position.x+8, this.position.y-4)
        NetworkMessage.Direction.UP -> Vector2(this.position.x, this.position.y+6)
        NetworkMessage.Direction.DOWN -> Vector2(this.position.x, this.position.y-12)
        else -> {
            Vector2(this.position)
        }
    }
}

private fun BasicPlayer.getFacingBasedOnOwner(): NetworkMessage.Direction {
    return this.facing
}
