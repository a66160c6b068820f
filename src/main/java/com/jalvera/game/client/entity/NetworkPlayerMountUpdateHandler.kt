package com.jalvera.game.client.entity

import com.jalvera.common.data.MountType
import com.jalvera.game.client.assets.data.MountDataWrapper
import com.jalvera.game.client.entity.player.animation.MountablePlayerAnimation
import com.jalvera.game.client.ui.dialogs.UIUtils

/**
 * landMountId is null when on foot, and surfMountId always holds a surf mount id, even when not
 * surfing.
 */
class NetworkPlayerMountUpdateHandler(
    override var landMountId: Int?,
    surfMountId: Int,
    override var surfing: Boolean
) : MountUpdateHandler {

    /** Data about the mounts which is client side  */
    private val mountsData =
        UIUtils.getAsset("mount", MountDataWrapper::class.java)

    /** Current terrain of the player  */
    private var currentTerrain: Terrain

    /** Storage for surfing mount  */
    override var surfMountId: Int = surfMountId

    /** Mount type currently in use  */
    override var currentMountType: MountType

    /**
     * Surfing alone counts as mounted even when no land mount id is set.
     */
    override val isMounted: Boolean
        /** Are we mounted??  */
        get() = landMountId != null || surfing

    /** Attached the passed mount id  */
    override fun attachMount(mountId: Int) {
        val mountData = mountsData.getMountData(mountId)
        // Only the slot for the mount's type is replaced, so a land mount and a surf mount can be
        // held together.
        when (mountData.mountType) {
            MountType.SHOES, MountType.BIKE,
            MountType.LAND_POKEMON -> this.landMountId = mountId

            MountType.SURF_POKEMON -> this.surfMountId = mountId
        }
        currentMountType = mountData.mountType
    }

    /**
     * The mount id is used only to find its type, and the slot for that type is cleared whatever
     * id is stored there.
     */
    override fun removeMount(mountId: Int) {
        val mountData = mountsData.getMountData(mountId)
        when (mountData.mountType) {
            MountType.LAND_POKEMON, MountType.BIKE,
            MountType.SHOES -> this.landMountId = null

            // Back to the default surf mount
            MountType.SURF_POKEMON -> this.surfMountId = 1201
        }
        // The mount type becomes SHOES even when a surf mount is removed while surfing.
        currentMountType = MountType.SHOES
    }

    /**
     * Terrain and mount type are changed together so updateAnimation uses the surf mount.
     */
    override fun setSurfing() {
        this.surfing = true
        currentTerrain = Terrain.WATER
        currentMountType = MountType.SURF_POKEMON
    }

    override fun removeSurfing() {
        this.surfing = false
        currentTerrain = Terrain.LAND
        // Leaving water sets the type to LAND_POKEMON even if landMountId is null.
        currentMountType = MountType.LAND_POKEMON
    }

    /** Update the animation to match the current terrain and mount  */
    override fun updateAnimation(animation: MountablePlayerAnimation) {
        // Terrain decides which stored mount is shown, not currentMountType.
        when (currentTerrain) {
            Terrain.LAND -> {
                if (landMountId == null) {
                    animation.setOnFoot()
                } else {
                    // The !! is safe because landMountId was checked for null just above.
                    animation.attachMount(landMountId!!)
                }
            }

            Terrain.WATER -> {
                animation.attachMount(surfMountId)
            }
        }
    }

    /**
     * Terrain must be set before the handler is used, because updateAnimation reads it.
     */
    init {
        this.currentTerrain = if (this.surfing) {
            Terrain.WATER
        } else {
            Terrain.LAND
        }
        // A land mount takes priority over surfing, so a player with both starts with the land
        // mount's type.
        this.currentMountType = if (landMountId != null) {
            // If the land mount id has no mount data, the type falls back to SHOES.
            mountsData.getMountData(landMountId!!)?.mountType ?: MountType.SHOES
        } else if (surfing) {
            MountType.SURF_POKEMON
        } else {
            MountType.SHOES
        }
    }
}
