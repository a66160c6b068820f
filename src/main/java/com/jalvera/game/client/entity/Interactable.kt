package com.jalvera.game.client.entity

import com.jalvera.game.client.entity.player.OurPlayer

/**
 * npcInteracted starts an interaction and npcInteractionOver must follow once it ends.
 */
interface Interactable {
    /** Interaction trigger  */
    fun npcInteracted(ourPlayer: OurPlayer)

    /** Interaction has ended/been completed  */
    fun npcInteractionOver()
}
