/*
 * Builds a map from box item to mounts by reading a CSV where each row names a box and two mounts.
 * The injected function turns each name into ItemData. Both mount items must be mounts, and the
 * resulting ids are stored under the box's item id.
 */
package com.jalvera.common.mount

import com.jalvera.common.data.DonatorShopItemType
import com.jalvera.common.data.ItemData
import com.jalvera.common.data.MappedDataLoader
import com.jalvera.common.utils.loadCSVWithHeaders

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Loads mount boxes from item/mount_box.csv, keyed by the box item id.
 */
@Singleton
class MountBoxDataLoader @Inject constructor (
    private val itemDataFun: (String) -> ItemData,
) : MappedDataLoader<Int, MountBoxData> {
    /**
     * Each call builds a fresh map by reading the file again.
     */
    override fun get(): Map<Int, MountBoxData> =
        mutableMapOf<Int, MountBoxData>().also { toReturn ->
            loadCSVWithHeaders("item/mount_box.csv") { values ->
                val boxItemId = itemDataFun(values.get("Box Name")).itemId
                val basicMountId = values.get("Basic Mount").let { mountName ->
                    itemDataFun(mountName).let(::validateIsMountAndGetId)
                }
                val shinyMountId = values.get("Shiny Mount").let { mountName ->
                    itemDataFun(mountName).let(::validateIsMountAndGetId)
                }
                // If two rows name the same box, the later row replaces the earlier entry.
                MountBoxData(boxItemId, basicMountId, shinyMountId).let {
                    toReturn.put(boxItemId, it)
                }
            }
        }

    /**
     * Throws IllegalStateException, naming the item, when its donator shop type is not MOUNT.
     */
    private fun validateIsMountAndGetId(it: ItemData) =
        it.let {
            if (it.donatorShopItemType != DonatorShopItemType.MOUNT) {
                throw IllegalStateException("Not a mount $it")
            } else {
                it.itemId
            }
        }
}
