/*
 * Reads the EV yield CSV resource into a map keyed by PBO_ID, keeping a Yield for each permanent
 * stat whose column holds a positive value; stat columns are looked up by StatType constant name.
 */
package com.jalvera.common.data

import org.apache.commons.csv.CSVFormat
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import java.io.IOException
import java.io.InputStreamReader
import javax.inject.Singleton

@Singleton
class EVYieldDataLoader: MappedDataLoader<Int, EVYieldData> {
    val logger: Logger = LogManager.getLogger()

    @Throws(IOException::class)
    override fun get(): Map<Int, EVYieldData> {
        val toReturn = hashMapOf<Int, EVYieldData>()
        InputStreamReader(getResourceAsStream("pokedex/ev_yield.csv")).use {
            // The header row supplies the names that record.get reads.
            val records = CSVFormat.EXCEL.withFirstRecordAsHeader().withSkipHeaderRecord().parse(it)
            for (record in records) {
                val pboId = record.get("PBO_ID").toInt()

                val yields = hashSetOf<Yield>()
                // Non-positive values are skipped, so columns of 0 and 2 give a single Yield of 2.
                StatType.PERMANENT_STATS
                    .filter { stat -> record.get(stat.name).toInt() > 0 }
                    .forEach { stat ->
                        val parseInt = record.get(stat.name).toInt()
                        yields.add(Yield(stat, parseInt))
                    }

                // The entry is stored even when its yield set is empty; a repeated PBO_ID
                // overwrites the earlier one.
                toReturn[pboId] = EVYieldData(
                    pboPokedexNum = pboId,
                    yields = yields
                )

                if (yields.isEmpty()) {
                    logger.info("{} has no yield.", record.get("NAME"))
                }
            }
        }
        return toReturn
    }
}
