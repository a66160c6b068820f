/*
 * Maps item ids to pickaxe skins by reading the Name column of item/pickaxe_skin.csv and matching
 * it to items by name.
 */
package com.jalvera.common.data

import com.jalvera.common.utils.loadCSVWithHeaders
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PickaxeSkinDataLoader @Inject constructor(
  private val itemDataLoader: ItemDataLoader,
) : MappedDataLoader<Int, PickaxeSkinsData> {
  override fun get(): Map<Int, PickaxeSkinsData> {
    val itemsData = itemDataLoader.get().map { it.value.name to it.value }.toMap()
    val toReturn = HashMap<Int, PickaxeSkinsData>()
    loadCSVWithHeaders("item/pickaxe_skin.csv") {
      // `!!` throws when a Name matches no item, aborting the load.
      val itemData = itemsData[it["Name"]]!!
      toReturn[itemData.itemId] = PickaxeSkinsData(itemData)
    }
    return toReturn
  }
}
