/*
 * Draws a stationary NPC through a ClientNpcAnimation and a hideable HUD, and turns it to a random
 * direction at random intervals when randomRotationEnabled is set. render advances the rotation
 * timer on every frame before drawing, so facing changes only while the NPC is being rendered.
 * npcInteracted pauses rotation, saves the current facing and turns toward the player;
 * npcInteractionOver restores that facing and resumes rotation, so the two calls are expected in
 * that order. move plays out a jump one pixel per call, and movement requests do nothing.
 */
package com.jalvera.game.client.entity.player.npc

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.RandomXS128
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Stage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction
import com.jalvera.game.client.entity.MoodRequest
import com.jalvera.game.client.entity.Npc
import com.jalvera.game.client.entity.getFacingBasedOnPosition
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.animation.AnimationFactory
import com.jalvera.game.client.entity.player.animation.ClientNpcAnimation
import com.jalvera.game.client.ui.widget.hud.HideableHUD
import com.jalvera.game.client.ui.widget.hud.createNpcPlayerHUD

class StaticClientSpeechNpc(
    spriteId: Int,
    override val userName: String,
    override val databaseId: Long,
    override val position: Vector2,
    override var facing: Direction,
    secondaryStage: Stage,
    val randomRotationEnabled: Boolean,
    gameCamera: OrthographicCamera
) : Npc {
    /**
     * Set by jump and cleared by move once jumpOffsetY reaches 16.
     */
    private var isJumping = false
    /**
     * Pixels the NPC is currently raised above its resting y, kept between 0 and 16.
     */
    private var jumpOffsetY = 0

    /**
     * Seconds since the last random turn, advanced only when random rotation is enabled.
     */
    private var stateTime: Float = 0F
    private var changeDuration = 3F // TODO: Randomly
    private val animation: ClientNpcAnimation =
        AnimationFactory.forClientNpc(
            spriteId,
            facing
        )

    /**
     * False while an interaction is in progress, so the timer still runs and resets but the NPC
     * keeps facing the player.
     */
    private var changeDirection: Boolean = true
    private var directionBeforeInteraction: Direction = facing

    // TODO: Maybe gamecamera shouldn't be here.
    private val hud: HideableHUD = createNpcPlayerHUD(userName, secondaryStage, null, gameCamera)

    override fun clearMood() {
        super.clearMood()
    }

    override fun positionHUDElements(gameCamera: OrthographicCamera) {
        hud.position(
            gameCamera,
            position,
            animation
        )

    }

    /**
     * Returns a new vector each call, so callers can change it without moving the NPC.
     */
    fun getPressKeyToInteractLabelDrawPosition(): Vector2 {
        return Vector2(position.x, position.y + animation.height)
    }

    override fun render(batch: Batch) {
        updateFacing()
        animation.render(
            batch,
            position.x,
            position.y
        )
    }

    override fun renderShadow(batch: Batch) {
        animation.renderShadow(
            batch,
            position.x,
            position.y
        )
    }

    override fun getBaseSpriteId(): Int {
        return animation.spriteNum
    }

    private fun updateFacing() {
        if (!randomRotationEnabled) {
            return
        }
        stateTime += Gdx.graphics.deltaTime
        if (stateTime > changeDuration) {
            stateTime = 0F
            // nextDouble is in [0, 1), so the product is in [0, 10) and is clamped to at least 2:
            // 0.15 gives 1.5, raised to 2 seconds, and 0.73 gives 7.3 seconds.
            changeDuration = 2F.coerceAtLeast((RANDOM.nextDouble() * 10).toFloat())
            if (changeDirection) {
                updateFacing(getRandomFacing())
            }
        }
    }

    override fun renderOnTop(batch: Batch, yPositionOfOurPlayer: Float) {
        animation.renderOnTop(
            batch,
            position.x,
            position.y,
            yPositionOfOurPlayer
        )
    }

    override fun dispose() {
        animation.dispose()
        hud.dispose()
    }

    override fun zoomChanged(camera: OrthographicCamera) {
        hud.zoomChanged(camera)
    }

    /**
     * Picks one of the first four Direction constants with equal chance.
     */
    private fun getRandomFacing(): Direction {
        return Direction.values()[RANDOM.nextInt(4)]
    }

    fun getSpriteNum(): Int {
        return animation.spriteNum
    }

    // TODO: Either get rid of this crap or make it RPC based.
    override fun npcInteracted(ourPlayer: OurPlayer) {
        changeDirection = false
        // Saved before turning, because updateFacing overwrites facing and the restored direction
        // would otherwise be the one toward the player.
        directionBeforeInteraction = facing
        updateFacing(getFacingBasedOnPosition(this, ourPlayer))
    }

    override fun npcInteractionOver() {
        changeDirection = true
        updateFacing(directionBeforeInteraction)
    }

    override fun updateDrawName(enabled: Boolean) {
        hud.toggleHide(enabled)
    }

    override fun queueServerMovement(direction: Direction) {

    }

    /**
     * From rest, a jump takes 16 calls rising one pixel each, one call that clears isJumping, then
     * 16 calls falling back to offset 0. A jump started while falling rises again from the current
     * offset.
     */
    override fun move() {
        if (isJumping) {
            if (jumpOffsetY < 16) {
                jumpOffsetY++
                position.y += 1
            } else {
                isJumping = false
            }
        } else {
            if (jumpOffsetY > 0) {
                jumpOffsetY--
                position.y -= 1
            }
        }
    }

    override fun queueMovement(direction: Direction) {
    }

    /**
     * Keeps the idle sprite frame in step with the facing field.
     */
    private fun updateFacing(direction: Direction) {
        facing = direction
        animation.setIdleFrame(facing)
    }

    override fun showMood(moodRequest: MoodRequest) {
        hud.showMood(moodRequest)
    }

    override fun jump() {
        isJumping = true
    }

    override fun toString(): String {
        return userName
    }

    companion object {
        /**
         * One generator is shared by every instance.
         */
        private val RANDOM: RandomXS128 = RandomXS128()
    }
}
