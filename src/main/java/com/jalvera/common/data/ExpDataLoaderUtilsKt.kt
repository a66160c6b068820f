/*
 * Parses an experience table CSV into a map from level to required XP.
 */
@file:JvmName("ExpDataLoaderUtilsKt")

package com.jalvera.common.data

import org.apache.commons.csv.CSVFormat
import java.io.IOException
import java.io.InputStreamReader

@Throws(IOException::class)
fun loadExpData(it: InputStreamReader): Map<Int, Int> {
    val toReturn: MutableMap<Int, Int> = mutableMapOf();

    // This does not close the reader; the header row provides the Level and XP column names.
    val records = CSVFormat.EXCEL.withFirstRecordAsHeader().withSkipHeaderRecord().parse(it)
    for (record in records) {
        val level = record.get("Level").toInt()
        val expRequired = record.get("XP").toInt()

        toReturn[level] = expRequired
    }
    return toReturn;
}
