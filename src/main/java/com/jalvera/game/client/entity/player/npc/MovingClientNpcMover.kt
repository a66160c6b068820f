/*
 * Walks a client-side NPC along a looping route of directions, one 32-pixel tile at a time. Each
 * move() call first advances any jump arc, then plays one queued per-frame step from buffer. When
 * buffer is empty, it reads the route entry at pointer and expands it into steps. Before a tile
 * starts, the NPC turns if needed, stops with its collision speech if the player blocks it, or may
 * nap. npcInteracted pauses walking until npcInteractionOver is called.
 */
package com.jalvera.game.client.entity.player.npc

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.RandomXS128
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.Queue
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction
import com.jalvera.game.client.entity.EntityDrawable
import com.jalvera.game.client.entity.Interactable
import com.jalvera.game.client.entity.Movable
import com.jalvera.game.client.entity.OverOtherEntityDrawable
import com.jalvera.game.client.entity.getFacingBasedOnPosition
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.animation.ClientNpcAnimation
import com.jalvera.game.client.map.DefaultMapManager
import com.jalvera.game.client.ui.dialogs.hud.TimedLabelManager
import kotlin.math.max

/**
 * moves must hold at least one entry and npcSpeed must be nonzero, since 32 is divided by it;
 * position is moved in place.
 */
internal class MovingClientNpcMover(
    override var facing: Direction,
    private val secondaryStage: com.badlogic.gdx.scenes.scene2d.Stage,
    override val position: com.badlogic.gdx.math.Vector2,
    private val player: OurPlayer,
    private val moves: com.badlogic.gdx.utils.Queue<Direction>,
    private val npcSpeed: Int,
    private val camera: OrthographicCamera,
    private val positionsToUpdate: Array<DefaultMapManager.NpcTriggerLocation>,
    private val onCollisionSpeech: String,
    private val gapBetweenPopup: Float,
    private val shouldSleep: Boolean,
    private val animation: ClientNpcAnimation,
    private val onInteractionTask: Runnable,
) : Movable, Interactable, EntityDrawable, OverOtherEntityDrawable {
    /**
     * Index of the next route entry; it only advances once a whole tile has been queued, and wraps
     * to 0 at moves.size.
     */
    private var pointer = 0
    private var buffer: Queue<Direction> = Queue();
    /**
     * Seconds before another collision popup may show; it counts down only on frames where the
     * player blocks the path.
     */
    private var lastMessageTime = 0f
    private var interactionInProcess = false
    private var isJumping = false
    private var jumpOffsetY = 0f;
    private var isSleeping = false
    private var currentSleepTime = 0f;
    override fun render(batch: Batch) {
        animation.render(batch, position.x, position.y + jumpOffsetY)
    }

    fun renderShadow(batch: Batch) {
        animation.renderShadow(batch, position.x, position.y + jumpOffsetY)
    }

    private val random = RandomXS128()

    override fun renderOnTop(batch: Batch, yPositionOfOurPlayer: Float) {
        animation.renderOnTop(batch, position.x, position.y + jumpOffsetY, yPositionOfOurPlayer)
    }

    override fun dispose() {
        animation.dispose()
    }

    override fun queueMovement(direction: Direction) {
        buffer.addLast(direction)
    }

    override fun move() {
        // The jump arc updates before the interaction check, so a jump still plays while talking:
        // 16 calls lift it to 16 pixels, one clears isJumping, and 16 more lower it.
        if (isJumping) {
            if (jumpOffsetY < 16f) {
                jumpOffsetY += 1f
            } else {
                isJumping = false
            }
        } else {
            if (jumpOffsetY > 0f) {
                jumpOffsetY += -1f
            }
        }
        if (interactionInProcess) {
            return
        }
        // A nap ends on the first call after currentSleepTime drops to zero or below, and that
        // call goes on to walk.
        if (shouldSleep && isSleeping) {
            if (currentSleepTime > 0f) {
                currentSleepTime -= Gdx.graphics.deltaTime
                return
            } else {
                isSleeping = false
            }
        }
        if (buffer.size > 0) {
            val direction = buffer.removeFirst()
            animation.update(direction, buffer.size)
            when (direction) {
                // A step against the current facing only turns the NPC; position changes by
                // npcSpeed only when it already faces that way.
                Direction.UP -> if (facing == direction) position.add(0f, +npcSpeed.toFloat())
                Direction.DOWN -> if (facing == direction) position.add(0f, -npcSpeed.toFloat())
                Direction.LEFT -> if (facing == direction) position.add(-npcSpeed.toFloat(), 0f)
                Direction.RIGHT -> if (facing == direction) position.add(+npcSpeed.toFloat(), 0f)
                else -> throw IllegalStateException("Invalid direction $direction")
            }
            facing = direction;
        } else {
            pointer = if (pointer == moves.size) 0 else pointer;
            val direction = moves[pointer];
            // A turn costs its own frame: the direction is queued once, popped next call to set
            // facing, then this same pointer is read again.
            if (facing != direction) {
                buffer.addLast(direction)
                return
            }
            // While blocked, triggers stay around the current tile and pointer does not advance,
            // so the step is retried each frame.
            if (checkCollidingAndTriggerSpeechIfNeeded(direction)) {
                updatePositionsOfTriggers(null)
                return
            }
            if (shouldSleep) {
                // One of ten values matches, so about one tile start in ten becomes a nap.
                isSleeping = random.nextInt(10) == 1
                if (isSleeping) {
                    updatePositionsOfTriggers(null)
                    // nextDouble is below 1, so naps last 4 to 10 seconds: a roll of 2.3 becomes
                    // 4, and 7.5 stays 7.5.
                    currentSleepTime = max((random.nextDouble() * 10).toFloat(), 4f)
                    return
                }
            }
            // Example: npcSpeed 4 gives 8 steps of 4 pixels, exactly one tile.
            val stepsPerTile = (32 / npcSpeed)
            for (i in 0..<stepsPerTile) {
                buffer.addLast(direction)
            }
            updatePositionsOfTriggers(direction)
            pointer++;
        }
    }

    /**
     * Moves each trigger to the destination tile, offset one tile toward its triggerDirection.
     * Example: the NPC at (64, 96) heading RIGHT targets (96, 96), and a DOWN trigger lands on
     * (96, 64). A triggerDirection missing from the map throws.
     */
    private fun updatePositionsOfTriggers(direction: Direction?) {
        val toAdd = directionToTriggerDelta[direction] ?: noVal;
        val newX = (position.x + toAdd.x).toInt()
        val newY = (position.y + toAdd.y).toInt()
        // Inside this loop, position names the trigger location, not the NPC.
        for (position in positionsToUpdate) {
            val toAddAfterNewPosition =
                directionToTriggerDelta[position.triggerDirection] ?: throw IllegalStateException("Should never happen")
            position.positionX = (newX + toAddAfterNewPosition.x).toInt()
            position.positionY = (newY + toAddAfterNewPosition.y).toInt()
        }
    }

    /**
     * True when the player is on the same row or column and less than 64 pixels ahead in dir. The
     * shared axis uses exact float equality.
     */
    private fun checkCollidingAndTriggerSpeechIfNeeded(dir: Direction): Boolean {
        return when (dir) {
            Direction.DOWN -> if (position.x == player.position.x && player.position.y < position.y && player.position.y > position.y - 64) {
                showMessageAndUpdateState()
                true
            } else if (position.x == player.position.x && position.y - 32 == player.position.y) {
                showMessageAndUpdateState()
                true
            } else {
                false
            }

            Direction.UP -> if (position.x == player.position.x && player.position.y > position.y && player.position.y < position.y + 64) {
                showMessageAndUpdateState()
                true
            } else {
                false
            }

            Direction.LEFT -> if (player.position.x < position.x && player.position.x > position.x - 64 && position.y == player.position.y) {
                showMessageAndUpdateState()
                true
            } else {
                false
            }

            Direction.RIGHT -> if (player.position.x > position.x && player.position.x < position.x + 64 && position.y == player.position.y) {
                showMessageAndUpdateState()
                true
            } else {
                false
            }
        }
    }

    private fun showMessageAndUpdateState() {
        // Example: with gapBetweenPopup 3 at 60 fps, the first blocked frame shows the message and
        // the next comes after about 180 more blocked frames.
        if (lastMessageTime <= 0f) {
            lastMessageTime = gapBetweenPopup
            showAngryMessage()
        }
        lastMessageTime -= Gdx.graphics.deltaTime
    }

    private fun showAngryMessage() {
        // A blank speech skips the label, which sits 8 pixels below the sprite top, but
        // onInteractionTask runs on every popup.
        if (onCollisionSpeech.isNotBlank()) {
            TimedLabelManager.getInstance(secondaryStage, camera)
                .createAndAddTimedLabel(
                    onCollisionSpeech,
                    position.x,
                    position.y + animation.height - 8
                )
        }
        onInteractionTask.run();
    }

    /**
     * Restores the frame for the stored facing, which npcInteracted left unchanged. It also
     * restarts the popup cooldown so a block right after the dialog shows nothing at once.
     */
    override fun npcInteractionOver() {
        animation.setIdleFrame(facing)
        interactionInProcess = false
        lastMessageTime = gapBetweenPopup
    }

    /**
     * Turns only the drawn frame toward the player, so the route resumes in its old direction.
     */
    override fun npcInteracted(ourPlayer: OurPlayer) {
        interactionInProcess = true
        onInteractionTask.run()
        val direction = getFacingBasedOnPosition(this, ourPlayer)
        animation.setIdleFrame(direction)
    }

    fun jump() {
        isJumping = true;
    }

    companion object {
        /**
         * One-tile offsets, used both for the NPC's destination and for each trigger's place
         * around it.
         */
        val directionToTriggerDelta: Map<Direction, Vector2> = mapOf(
            Direction.DOWN to Vector2(0f, -32f),
            Direction.UP to Vector2(0f, 32f),
            Direction.RIGHT to Vector2(32f, 0f),
            Direction.LEFT to Vector2(-32f, 0f)
        )
        val noVal: Vector2 = Vector2(0f, 0f)
    }
}
