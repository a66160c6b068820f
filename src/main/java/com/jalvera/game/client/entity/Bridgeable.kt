/*
 * Lets an entity be marked as over a bridge and queried for it.
 */
package com.jalvera.game.client.entity

interface Bridgeable {
    fun setOverBridge(onBridge: Boolean)
    fun isOverBridge(): Boolean
}
