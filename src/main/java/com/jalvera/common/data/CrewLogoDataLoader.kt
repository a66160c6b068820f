/*
 * Reads the crew logo CSV resource, with one logo id and category name per row, into a map sorted
 * by logo id.
 */
package com.jalvera.common.data

import org.apache.commons.csv.CSVFormat
import java.io.InputStreamReader
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CrewLogoDataLoader @Inject constructor(): MappedDataLoader<Int, CrewLogoData> {
    override fun get(): Map<Int, CrewLogoData> {
        val toReturn: MutableMap<Int, CrewLogoData> = mutableMapOf()
        InputStreamReader(getResourceAsStream("item/crew_logo_mapping.csv")).use {
            val records = CSVFormat.EXCEL.parse(it)

            for (record in records) {
                val logoId = record.get(0).toInt()
                // This needs the constant name, such as CREW_SHOP, not the toString label; any
                // other text throws.
                val logoCategory = CrewLogoCategory.valueOf(record.get(1))

                // A repeated id keeps the last row.
                toReturn[logoId] = CrewLogoData(
                        logoId,
                        logoCategory
                )
            }
        }
        return toReturn.toSortedMap()
    }
}
