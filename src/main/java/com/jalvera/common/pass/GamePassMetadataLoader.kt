/*
 * Builds pass metadata keyed by item id from the bundled passes CSV. Each row's pass name is
 * resolved through getItemData against the item table, and its type and dates are parsed. Rows
 * with type NONE abort the whole load.
 */
package com.jalvera.common.pass

import com.jalvera.common.data.ItemDataLoader
import com.jalvera.common.data.MappedDataLoader
import com.jalvera.common.data.getResourceAsStream
import javax.inject.Inject
import javax.inject.Singleton
import org.apache.commons.csv.CSVFormat
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

@Singleton
class GamePassMetadataLoader @Inject constructor(
    private val itemDataLoader: ItemDataLoader,
): MappedDataLoader<PassMetadataId, GamePassMetadata> {

    override fun get(): Map<PassMetadataId, GamePassMetadata> {
        val dataMap = mutableMapOf<PassMetadataId, GamePassMetadata>()
        val items = itemDataLoader.get()

        getResourceAsStream("pass/passes_data.csv").reader().use { reader ->
            val records = CSVFormat.EXCEL.withFirstRecordAsHeader().withSkipHeaderRecord().parse(reader)
            // Start and End columns are read as day-month-year, separated by dashes.
            val dateFormat = DateTimeFormat.forPattern("dd-MM-YYYY")

            for (record in records) {
                val name = record["Pass Name"]
                val itemData = getItemData(items, name)
                // The lookup keys are uppercase enum names and the cell is not converted, so
                // "basic" throws.
                val passType = GamePassType.get(record["Type"])
                val startDate = LocalDate.parse(record["Start"], dateFormat)
                val endDate = LocalDate.parse(record["End"], dateFormat)

                // Any unparsable date has already thrown by this point.
                if (passType == GamePassType.NONE) error("Pass type cannot be none.")

                // If two rows resolve to the same item id, the later row replaces the earlier one.
                dataMap[itemData.itemId] = GamePassMetadata(
                    itemData.itemId,
                    passType,
                    startDate,
                    endDate,
                )
            }
        }

        // Returns a copy, so callers cannot change the map that was filled here.
        return dataMap.toMap()
    }
}
