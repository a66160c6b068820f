package com.jalvera.game.client.entity

/**
 * Mount handling for an entity; attaching or removing a mount also updates its animations.
 */
interface Mountable {
    fun updateAnimations()

    /** Attached the passed mount id to ourself, updating animations  */
    fun attachMount(mountId: Int)

    /** Removes the attached mount id, passed is the mount we want removed so we can check which mount type placed on us  */
    fun removeMount(mountId: Int)

    /** Let me know if we're currently mounted  */
    val mounted: Boolean

    /** Returns true if we are on any type of movement mount, false when we are on our feet  */
    fun isNotOnFoot(): Boolean

    /** Mark us as surfing using networks packets  */
    fun setSurfing()

    /** Mark us as no longer surfing  */
    fun removeSurfing()
}
