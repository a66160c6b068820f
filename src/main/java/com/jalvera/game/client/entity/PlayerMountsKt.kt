/*
 * Builds mount handlers from enemy-init or login messages, turning an absent mount id into null,
 * meaning on foot, and an absent surf mount id into the default surf mount.
 */
@file:JvmName("PlayerMountsKt")

package com.jalvera.game.client.entity

import com.jalvera.common.network.message.NetworkProtocol

/**
 * Same value that NetworkPlayerMountUpdateHandler.removeMount restores for surf mounts, so the two
 * must stay equal.
 */
private const val DEFAULT_SURF_MOUNT_ID = 1201

/** Create a mount update handler for another network player  */
fun createForOppNetworkPlayer(message: NetworkProtocol.NetworkMessage.EnemyInitMessage): MountUpdateHandler {
    // Arguments go land mount, surf mount, then surfing flag, matching the handler constructor.
    return NetworkPlayerMountUpdateHandler(
        if (message.hasMountId()) {
            message.getMountId()
        } else {
            null
        },
        if (message.surfDetailsMessage.hasSurfMountId()) {
            message.surfDetailsMessage.getSurfMountId()
        } else {
            DEFAULT_SURF_MOUNT_ID
        },
        message.surfDetailsMessage.getIsSurfing()
    )
}

/** Create a mount update handler for our player  */
fun createForOurPlayer(message: NetworkProtocol.NetworkMessage.LoginSuccessMessage): MountUpdateHandler {
    return NetworkPlayerMountUpdateHandler(
        if (message.hasAttachedMountId()) {
            message.attachedMountId
        } else {
            null
        },
        if (message.surfDetailsMessage.hasSurfMountId()) {
            message.surfDetailsMessage.surfMountId
        } else {
            DEFAULT_SURF_MOUNT_ID
        },
        message.surfDetailsMessage.getIsSurfing()
    )
}
