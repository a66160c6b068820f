/*
 * Mount description that pairs an item with its sprite placement and animation settings.
 */
package com.jalvera.common.data

data class MountData(
    val itemData: ItemData,
    val mountType: MountType,
    val xPosition: Int,
    val yPosition: Int,
    val mountSpriteId: Int,
    val animateOnStanding: Boolean,
    val totalHorizontalFrames: Int = 8,
) {
    val isLandBikeType: Boolean
        get() = mountType == MountType.BIKE || mountType == MountType.LAND_POKEMON

    /**
     * True unless totalHorizontalFrames is set to 4 or less, because it defaults to 8.
     */
    val isMoreThan4FrameMount: Boolean
        get() = totalHorizontalFrames > 4
}
