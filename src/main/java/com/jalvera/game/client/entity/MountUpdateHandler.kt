package com.jalvera.game.client.entity

import com.jalvera.common.data.MountType
import com.jalvera.game.client.entity.player.animation.MountablePlayerAnimation

/**
 * Mount state holds a land mount id, a surf mount id and a surfing flag, and isMounted is derived
 * from them.
 */
interface MountUpdateHandler {
    /** Attached the passed mount id  */
    fun attachMount(mountId: Int)

    /** Remove a mount  */
    fun removeMount(mountId: Int)
    val isMounted: Boolean
    var surfMountId: Int
    var surfing: Boolean
    /**
     * Any mount type other than SHOES counts as not on foot, including a surf mount while surfing.
     */
    fun isNotOnFoot(): Boolean {
        return currentMountType !== MountType.SHOES
    }

    /** Use the current mount visuals, whatever that mount may be  */
    fun updateAnimation(animation: MountablePlayerAnimation)

    /** Mount type is apparently what we need to worry about!  */
    var currentMountType: MountType

    /** Get the land mount id, this is null if we aren't on a land mount  */
    var landMountId: Int?

    /** Make us surf  */
    fun setSurfing()

    /** Remove us from surfing  */
    fun removeSurfing()
}
