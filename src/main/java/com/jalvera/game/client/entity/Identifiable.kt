package com.jalvera.game.client.entity

/**
 * Anything which is identifiable. Has database id and username, is positionable. Basically anything
 * which has a hud element
 */
interface Identifiable : HUDPositionable {
    /** Get their database id  */
    val databaseId: Long

    /** Get their name  */
    val userName: String?
}
