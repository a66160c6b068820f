/*
 * Shows a short-lived pickaxe beside a player who is mining, placed according to the owner's
 * facing. It plays the static animation once over 16 ticks and then passes itself to removalTask.
 * Its move() never drains queued movement, jumps or triggers.
 */
package com.jalvera.game.client.entity.player.npc

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Stage
import com.jalvera.game.client.entity.BasicPlayer
import com.jalvera.game.client.entity.player.animation.ClientNpcAnimation
import com.jalvera.game.client.ui.widget.hud.createNpcPlayerHUD
import com.badlogic.gdx.math.Vector2
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage

/**
 * An Npc representing a Pickaxe item used on mining ore
 */
class PickaxeNpc(
    userName: String,
    databaseId: Long,
    owner: BasicPlayer,
    secondaryStage: Stage,
    baseSpriteId: Int,
    camera: OrthographicCamera,
    miningAnimation: ClientNpcAnimation,
    private val removalTask: (PickaxeNpc) -> Unit
) : NetworkNpcPlayer(
    userName, databaseId,
    owner.getPositionBasedOnOwner(), false,
    owner.getFacingBasedOnOwner(), miningAnimation, createNpcPlayerHUD(userName, secondaryStage, null, camera),
    baseSpriteId
) {

    init {
        staticAnimationSize = 32
    }

    override fun move() {
        // Counts down from 32 by 2 per tick, passing 30, 28, ... 0. removalTask therefore runs
        // once, on the 16th tick, and later calls do nothing.
        if (staticAnimationSize > 0) {
            staticAnimationSize -= 2
            animation.animateOnStatic(facing, staticAnimationSize)
            if (staticAnimationSize <= 0) {
                removalTask.invoke(this)
            }
        }
    }

    override fun render(batch: Batch) {
        // Drawn without the jump offset that the parent adds.
        animation.render(batch, position.x, position.y)
    }

}

/**
 * Offsets the pickaxe from the owner's position based on facing; for example, an owner at (100,
 * 100) facing LEFT gives (92, 96). Any other facing value copies the owner's position unchanged.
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
