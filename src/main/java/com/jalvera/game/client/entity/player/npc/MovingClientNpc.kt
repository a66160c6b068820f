/*
 * A client-driven moving NPC that meets the Npc interface by forwarding movement, rendering,
 * facing, position and interaction to a MovingClientNpcMover, and name, mood and zoom handling to
 * a HUD. One animation instance, built from the sprite number, facing and speed, is shared: the
 * mover is constructed with it, the HUD positions against it and getBaseSpriteId reads its sprite
 * number. Position and facing have no state of their own here, so callers and the HUD read
 * whatever the mover currently holds.
 */
package com.jalvera.game.client.entity.player.npc

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.Queue
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.entity.MoodRequest
import com.jalvera.game.client.entity.Npc
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.animation.AnimationFactory
import com.jalvera.game.client.entity.player.animation.ClientNpcAnimation
import com.jalvera.game.client.map.DefaultMapManager
import com.jalvera.game.client.ui.widget.hud.HideableHUD
import com.jalvera.game.client.ui.widget.hud.createNpcPlayerHUD

class MovingClientNpc(
    override val databaseId: Long,
    override val userName: String,
    position: Vector2,
    facing: NetworkProtocol.NetworkMessage.Direction,
    spriteNum: Int,
    secondaryStage: Stage,
    player: OurPlayer,
    moves: Queue<NetworkProtocol.NetworkMessage.Direction>,
    npcSpeed: Int,
    camera: OrthographicCamera,
    positionsToUpdate: Array<DefaultMapManager.NpcTriggerLocation>,
    onCollisionSpeech: String,
    gapBetweenPopup: Float,
    shouldSleep: Boolean
) : Npc {

    /**
     * This must be declared before delegate, because property initializers run in declaration
     * order and the mover is constructed with this animation.
     */
    private val animation: ClientNpcAnimation = AnimationFactory.forClientNpc(spriteNum, facing, npcSpeed)

    /**
     * This class supplies an empty onInteractionTask, so it adds no action of its own whenever the
     * mover invokes that task.
     */
    private val delegate: MovingClientNpcMover = MovingClientNpcMover(
        facing = facing,
        secondaryStage = secondaryStage,
        position = position,
        player = player,
        moves = moves,
        npcSpeed = npcSpeed,
        camera = camera,
        positionsToUpdate = positionsToUpdate,
        onCollisionSpeech = onCollisionSpeech,
        gapBetweenPopup = gapBetweenPopup,
        shouldSleep = shouldSleep,
        animation = animation,
        onInteractionTask = {}
    )

    private val hud: HideableHUD = createNpcPlayerHUD(userName, secondaryStage, null, camera)

    /**
     * This only calls the Npc interface's default implementation and does not touch the HUD's mood
     * display.
     */
    override fun clearMood() {
        super.clearMood()
    }

    /**
     * There is no backing field: reads and writes go straight to the mover, so a set here changes
     * the mover's state directly.
     */
    override var facing: NetworkProtocol.NetworkMessage.Direction
        get() = delegate.facing
        set(value) {
            delegate.facing = value
        }

    override val position: Vector2
        get() = delegate.position

    override fun render(batch: Batch) {
        // The mover draws at its current position plus the jump offset, so drawing follows movement
        // and jumps without syncing.
        delegate.render(batch)
    }

    override fun renderShadow(batch: Batch) {
        delegate.renderShadow(batch)
    }

    override fun getBaseSpriteId(): Int =
        animation.spriteNum

    override fun move() {
        delegate.move()
    }

    override fun renderOnTop(batch: Batch, yPositionOfOurPlayer: Float) {
        delegate.renderOnTop(batch, yPositionOfOurPlayer)
    }

    /**
     * Client-side movement enters here and is queued on the mover, while queueServerMovement below
     * discards server directions.
     */
    override fun queueMovement(direction: NetworkProtocol.NetworkMessage.Direction) {
        delegate.queueMovement(direction)
    }

    /**
     * Releases both owned parts, the mover first and then the HUD.
     */
    override fun dispose() {
        delegate.dispose()
        hud.dispose()
    }

    override fun positionHUDElements(gameCamera: OrthographicCamera) {
        // The HUD is placed from the mover's current position on each call, together with the
        // shared animation.
        hud.position(gameCamera, position, animation)
    }

    override fun npcInteractionOver() {
        delegate.npcInteractionOver()
    }

    override fun updateDrawName(enabled: Boolean) {
        hud.toggleHide(enabled)
    }

    override fun npcInteracted(ourPlayer: OurPlayer) {
        delegate.npcInteracted(ourPlayer)
    }

    override fun showMood(moodRequest: MoodRequest) {
        hud.showMood(moodRequest)
    }

    override fun jump() {
        delegate.jump()
    }

    override fun toString(): String {
        return userName
    }

    override fun queueServerMovement(direction: NetworkProtocol.NetworkMessage.Direction) {
        // NO-OP. Client controlled NPC.
    }

    override fun zoomChanged(camera: OrthographicCamera) {
        hud.zoomChanged(camera)
    }
}
