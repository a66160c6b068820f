/*
 * Loads item/items.csv into ItemData keyed by item id. Both generic get overloads read each row by
 * column position (name, category, text, id, donator shop type) and let callers project and filter
 * rows. The interface get keeps every row as plain ItemData, while getItemDataInCsvRecordFormat
 * returns the raw records.
 */
package com.jalvera.common.data

import java.io.IOException
import java.io.InputStreamReader
import javax.inject.Inject
import javax.inject.Singleton
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVRecord
import org.apache.commons.lang3.StringUtils
import kotlin.text.Charsets

@Singleton
class ItemDataLoader @Inject constructor() : MappedDataLoader<Int, ItemData> {

    /**
     * Passes an identity mapper, and the one-argument overload then accepts every row.
     */
    override fun get(): Map<Int, ItemData> = get { _, itemData: ItemData -> itemData }.toMutableMap()

    fun <T> get(mapper: (CSVRecord, ItemData) -> T): MutableMap<Int, T> =
        get(mapper) { _, _ -> true }

    fun <T> get(mapper: (CSVRecord, ItemData) -> T, filter: (CSVRecord, ItemData) -> Boolean): MutableMap<Int, T> {
        val itemDataMap = mutableMapOf<Int, T>()
        InputStreamReader(getResourceAsStream("item/items.csv"), Charsets.UTF_8).use { reader ->

            val records: MutableIterable<CSVRecord> = CSVFormat.EXCEL.parse(reader)
            records.forEach {

                val name = StringUtils.trim(it[0])
                val category = ItemType.getValueFromString(StringUtils.trim(it[1]))
                val rdmText = StringUtils.trim(it[2])
                // After trimming, column 3 must be an integer, or toInt throws
                // NumberFormatException.
                val itemId = StringUtils.trim(it[3]).toInt()
                val donatorShopType = DonatorShopItemType.getValueFromString(StringUtils.trim(it[4]))

                val itemData = ItemData(
                    itemId,
                    name,
                    category,
                    rdmText,
                    donatorShopType
                )


                if (filter(it, itemData)) {
                    // Duplicate ids throw only among rows the filter keeps, so a filtered-out row
                    // can share an id.
                    if (itemDataMap.containsKey(itemId)) {
                        throw IllegalStateException("$itemId already exists in items.csv")
                    } else {
                        itemDataMap[itemId] = mapper(it, itemData)
                    }
                }
            }
        }
        return itemDataMap
    }

    @Throws(IOException::class)
    fun getItemDataInCsvRecordFormat(): MutableMap<Int, CSVRecord> {
        val itemDataMap = mutableMapOf<Int, CSVRecord>()
        InputStreamReader(getResourceAsStream("item/items.csv"), Charsets.UTF_8).use { reader ->

            val records: MutableIterable<CSVRecord> = CSVFormat.EXCEL.parse(reader)
            records.forEach {
                val itemId = StringUtils.trim(it[3]).toInt()
                // Unlike get, this keeps the last row for a repeated id without any error.
                itemDataMap[itemId] = it
            }

        }
        return itemDataMap
    }
}
