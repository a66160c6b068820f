/*
 * Joins player-like drawing and movement with interaction, rendering above other entities, mood
 * icons and a jump trigger that defaults to nothing.
 */
package com.jalvera.game.client.entity

import com.badlogic.gdx.graphics.g2d.Batch
import com.jalvera.common.network.message.NetworkProtocol

/**
 * NPC
 */
interface Npc : BasicPlayer,
    Interactable, OverOtherEntityDrawable, Emotional {

    fun getBaseSpriteId(): Int

    fun queueServerMovement(direction: NetworkProtocol.NetworkMessage.Direction)

    fun renderShadow(batch: Batch)

    /** Jump trigger  */
    fun jump() {}

}
