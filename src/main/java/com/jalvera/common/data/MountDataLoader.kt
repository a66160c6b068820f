/*
 * Builds a map from item id to mount data by reading item/mounts.csv as headerless Excel-format
 * CSV and joining each row's first column, an item name, to the items from ItemDataLoader; later
 * rows for the same item replace earlier ones.
 */
package com.jalvera.common.data

import java.io.InputStreamReader
import javax.inject.Inject
import javax.inject.Singleton
import org.apache.commons.csv.CSVFormat

@Singleton
class MountDataLoader @Inject constructor(
  private val itemDataLoader: ItemDataLoader
): MappedDataLoader<Int, MountData> {
  override fun get(): Map<Int, MountData> {
    // If two items share a name, toMap keeps the last one.
    val itemsData = itemDataLoader.get().map { it.value.name to it.value }.toMap()
    val toReturn = HashMap<Int, MountData>()
    InputStreamReader(getResourceAsStream("item/mounts.csv")).use {
      val records = CSVFormat.EXCEL.parse(it)
      for (record in records) {
        // A row whose name matches no item stops the whole load with an IllegalStateException.
        val itemData = itemsData[record[0]] ?: error("No item data with name ${record[0]}")
        val mountType = MountType.valueOf(record[1])
        val xPosition = record[2].toInt()
        val yPosition = record[3].toInt()
        val mountSpriteId = record[4].toInt()
        val animateOnStanding = record[5].toBoolean()
        // An empty eighth column means 4 frames; any other text must parse as an integer.
        val horizontalMountFrames = if (record[7] == "") 4 else record[7].toInt()
        toReturn[itemData.itemId] = MountData(
            itemData, mountType, xPosition, yPosition, mountSpriteId, animateOnStanding, horizontalMountFrames)
      }
    }
    return toReturn.toMap()
  }
}
