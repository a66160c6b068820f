/*
 * Presents a scripted moving NPC to the client as an Npc, while walking, drawing, collision and
 * interaction logic run in a MovingClientNpcMover delegate. The class builds the
 * ClientNpcAnimation and hands that same instance to the delegate, so rendering and HUD placement
 * read one animation state. Position and facing are forwarded to the delegate. Server movement is
 * dropped because the route comes from the local moves queue. Name drawing does nothing, and mood
 * and zoom changes go to the HUD.
 */
package com.jalvera.game.client.entity.player.npc

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.Array
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction
import com.jalvera.game.client.entity.MoodRequest
import com.jalvera.game.client.entity.Npc
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.animation.Animation
import com.jalvera.game.client.entity.player.animation.AnimationFactory
import com.jalvera.game.client.entity.player.animation.ClientNpcAnimation
import com.jalvera.game.client.map.DefaultMapManager
import com.jalvera.game.client.ui.widget.hud.HUD

internal class MovingPokemonNpc(
    override val databaseId: Long,
    override val userName: String,
    position: Vector2,
    facing: Direction,
    spriteNum: Int,
    secondaryStage: com.badlogic.gdx.scenes.scene2d.Stage,
    player: OurPlayer,
    moves: com.badlogic.gdx.utils.Queue<Direction>,
    npcSpeed: Int,
    camera: OrthographicCamera,
    positionsToUpdate: Array<DefaultMapManager.NpcTriggerLocation>,
    onCollisionSpeech: String,
    gapBetweenPopup: Float,
    shouldSleep: Boolean,
    onInteractionTask: Runnable,
    private val hud: HUD
) : Npc {
    /**
     * Must stay above delegate: properties initialize in order, so the delegate would otherwise
     * receive an uninitialized animation.
     */
    val animation: ClientNpcAnimation =
        AnimationFactory.forMovingClientPokemonNpc(spriteNum, facing, npcSpeed)
    override fun getBaseSpriteId(): Int =
        animation.spriteNum
    private val delegate = MovingClientNpcMover(
        facing,
        secondaryStage,
        position,
        player,
        moves,
        npcSpeed,
        camera,
        positionsToUpdate,
        onCollisionSpeech,
        gapBetweenPopup,
        shouldSleep,
        animation,
        onInteractionTask
    )

    override fun updateDrawName(enabled: Boolean) {

    }

    override fun positionHUDElements(gameCamera: OrthographicCamera) {
        // The HUD is anchored to the delegate's live position vector, so it follows each pixel
        // step that move() applies.
        hud.position(gameCamera, position, animation as Animation)
    }

    /**
     * Server directions are ignored; only the local route and queueMovement drive this NPC.
     */
    override fun queueServerMovement(direction: Direction) {
        //ignore
    }

    override fun zoomChanged(camera: OrthographicCamera) {
        hud.zoomChanged(camera)
    }

    /**
     * Facing lives in the delegate, so turns made in move() show here, and writing it changes the
     * direction the route compares against before turning.
     */
    override var facing: Direction
        get() = delegate.facing
        set(value) {
            delegate.facing = value
        }
    override val position: com.badlogic.gdx.math.Vector2
        get() = delegate.position

    override fun render(batch: Batch) {
        delegate.render(batch)
    }

    override fun renderShadow(batch: Batch) {
        delegate.renderShadow(batch)
    }

    override fun renderOnTop(batch: Batch, yPositionOfOurPlayer: Float) {
        delegate.renderOnTop(batch, yPositionOfOurPlayer)
    }

    override fun dispose() {
        delegate.dispose()
    }

    override fun move() {
        delegate.move()
    }

    override fun queueMovement(direction: Direction) {
        delegate.queueMovement(direction)
    }

    override fun npcInteractionOver() {
        return delegate.npcInteractionOver()
    }

    override fun npcInteracted(ourPlayer: OurPlayer) {
        return delegate.npcInteracted(ourPlayer)
    }

    override fun showMood(moodRequest: MoodRequest) {
        hud.showMood(moodRequest)
    }

    override fun toString(): String = userName;

    override fun jump() {
        delegate.jump()
    }
}
