/*
 * A mining-ore NPC whose displayed frame follows hammering progress and that plays a short
 * countdown before removing itself. handleHammered maps the hit count to a row and column in the
 * mining animation, and it sets a sideways facing that stops move() from animating.
 * removeAfterAnimation switches facing to UP with a 16-step count, and move() ticks that count
 * down on each call until it runs the stored removal task.
 */
package com.jalvera.game.client.entity.player.npc

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Stage
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.entity.player.animation.MiningOreNpcAnimation
import com.jalvera.game.client.ui.widget.hud.createNpcPlayerHUD

class MiningOreNpc(
    userName: String,
    databaseId: Long,
    position: Vector2,
    facing: NetworkProtocol.NetworkMessage.Direction,
    secondaryStage: Stage,
    baseSpriteId: Int,
    camera: OrthographicCamera,
    private val miningAnimation: MiningOreNpcAnimation
) : NetworkNpcPlayer(
    userName = userName,
    databaseId = databaseId,
    position = position,
    animateOnStatic = false,
    facing = facing,
    animation = miningAnimation,
    hud = createNpcPlayerHUD(userName, secondaryStage, null, camera),
    spriteId = baseSpriteId
) {

    private var row = 0
    private var column = 0

    private var totalTimesHammered = 0
    private var maxHammersRequired = 0
    private var removable = false
    /**
     * This is only assigned by removeAfterAnimation, which sets removable at the same time, and
     * move() reads it only when removable is true.
     */
    private lateinit var removalTask: Runnable

    /**
     * Animates only while facing UP or DOWN, passing a pre-decremented step count. Facing DOWN
     * restarts the count at 32 each time it reaches zero, so it loops, while UP counts down once
     * from 16 and then reaches removal.
     */
    override fun move() {
        if(facing == NetworkProtocol.NetworkMessage.Direction.DOWN || facing == NetworkProtocol.NetworkMessage.Direction.UP) {
            if(staticAnimationSize == 0 && facing == NetworkProtocol.NetworkMessage.Direction.DOWN) {
                staticAnimationSize = 32
            }

            animation.animateOnStatic(facing, --staticAnimationSize)
        }

        if(removable && staticAnimationSize <= 0) {
            removalTask.run()
        }
    }

    fun handleHammered(totalTimesHammered: Int, maxHammersRequired: Int) {
        this.totalTimesHammered = totalTimesHammered
        this.maxHammersRequired = maxHammersRequired

        calculateSpriteRowAndColumn()

        miningAnimation.setCurrentFrame(row, column)
    }

    /**
     * Half is maxHammersRequired / 2 using integer division. With max 8, 3 hits give row 1,
     * progress 3/4 and column ceil(3) - 1 = 2, while 6 hits give row 2, progress 2/4 and column 1.
     * With max 5 (half 2), 5 hits give progress 1.5 and column 5, which the clamp lowers to 3.
     */
    private fun calculateSpriteRowAndColumn() {
        // Determine the row based on whether the total times hammered is in the first half or second half
        row = if (totalTimesHammered <= maxHammersRequired / 2) 1 else 2

        // Calculate the progress within the current row
        val progressInRow = if (row == 1) {
            totalTimesHammered.toFloat() / (maxHammersRequired / 2)
        } else {
            (totalTimesHammered - maxHammersRequired / 2).toFloat() / (maxHammersRequired / 2)
        }

        // Determine the column based on the progress within the row
        column = Math.ceil((4 * progressInRow).toDouble()).toFloat().toInt() - 1
        if (column > 3) {
            column = 3
        }

        // A sideways facing takes the NPC out of move()'s UP/DOWN branch, so the chosen frame
        // stays put.
        facing = if (row == 1) NetworkProtocol.NetworkMessage.Direction.LEFT else NetworkProtocol.NetworkMessage.Direction.RIGHT
        staticAnimationSize = 0
    }

    fun removeAfterAnimation(removalTask: Runnable) {
        this.removalTask = removalTask
        this.removable = true
        staticAnimationSize = 16
        facing = NetworkProtocol.NetworkMessage.Direction.UP
    }
}
