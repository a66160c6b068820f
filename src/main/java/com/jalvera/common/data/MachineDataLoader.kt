/*
 * Builds one read-only map of machines, keyed by item id, from five CSV resources: Gen 9 TMs, Gen
 * 8 TMs, Gen 8 TRs, Gen 7 TMs and HMs. For each row, the MACHINES item map from the injected
 * function is searched for the item whose name matches the row's MachineType string. A Machine is
 * then built from the row's number, its move name, that item id and the type. The blocks run in
 * this fixed order and are merged with putAll, so a later block replaces an earlier entry with the
 * same item id.
 */
package com.jalvera.common.data

import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import javax.inject.Inject
import javax.inject.Singleton
import org.apache.commons.csv.CSVFormat
import org.apache.commons.lang3.StringUtils

/**
 * One shared instance, but get() re-reads every resource and calls allItemDataFun again on each
 * call, since nothing is stored between calls.
 */
@Singleton
class MachineDataLoader @Inject constructor(
    private val allItemDataFun: (ItemType) -> Map<Int, ItemData>
) : MappedDataLoader<Int, Machine> {

    override fun get(): Map<Int, Machine> {
        // Fetched once and reused by every block, so all row names are resolved against this same
        // map.
        val machineData = allItemDataFun(ItemType.MACHINES)
        val toReturn = hashMapOf<Int, Machine>()

        // LOAD GEN9 TMs
        run {
            val gen9tmResource = getResourceAsStream("machines/gen_9_tm_map.csv")
            val gen9tmMachines = hashMapOf<Int, Machine>()

            // The EXCEL format treats every line as data, so the files carry no header row. Column
            // 0 must parse as an integer after trimming, or toInt throws NumberFormatException.
            // Column 1 is the move name.
            InputStreamReader(gen9tmResource).use { reader ->
                val records = CSVFormat.EXCEL.parse(reader)
                records.forEach {
                    val id = StringUtils.trim(it[0]).toInt()
                    val name = StringUtils.trim(it[1])
                    // GEN_9_TM pads to three digits, so row number 7 looks up the item named "Gen9
                    // TM007". A name with no matching item stops the whole load with
                    // IllegalStateException.
                    val itemId = machineData.getItemId(MachineType.GEN_9_TM.toMachineString(id))

                    val machine = Machine(
                        machineNumber = id,
                        moveName = name,
                        itemId = itemId,
                        machineType = MachineType.GEN_9_TM
                    )
                    // Rows are keyed by item id, so two rows that resolve to the same item keep
                    // only the later one.
                    gen9tmMachines[machine.itemId] = machine
                }
            }
            toReturn.putAll(gen9tmMachines.toMap())
        }

        // LOAD TMs
        run {
            val gen8tmResource = getResourceAsStream("machines/gen_8_tm_map.csv")
            val gen8tmMachines = hashMapOf<Int, Machine>()

            InputStreamReader(gen8tmResource).use { reader ->
                val records = CSVFormat.EXCEL.parse(reader)
                records.forEach {
                    val id = StringUtils.trim(it[0]).toInt()
                    val name = StringUtils.trim(it[1])
                    // For example, 7 becomes "TM07" and 12 stays "TM12".
                    val itemId = machineData.getItemId(MachineType.GEN_8_TM.toMachineString(id))

                    val machine = Machine(
                        machineNumber = id,
                        moveName = name,
                        itemId = itemId,
                        machineType = MachineType.GEN_8_TM
                    )
                    gen8tmMachines[machine.itemId] = machine
                }
            }
            toReturn.putAll(gen8tmMachines.toMap())
        }

        // LOAD TRs
        run {
            val trResource = getResourceAsStream("machines/gen_8_tr_map.csv")
            val trMachines = hashMapOf<Int, Machine>()

            InputStreamReader(trResource).use { reader ->
                val records = CSVFormat.EXCEL.parse(reader)
                records.forEach {
                    val id = StringUtils.trim(it[0]).toInt()
                    val name = StringUtils.trim(it[1])
                    // TRs use the same two-digit padding, so 3 looks up "TR03".
                    val itemId = machineData.getItemId(MachineType.GEN_8_TR.toMachineString(id))

                    val machine = Machine(
                        machineNumber = id,
                        moveName = name,
                        itemId = itemId,
                        machineType = MachineType.GEN_8_TR
                    )
                    trMachines[machine.itemId] = machine
                }
            }
            toReturn.putAll(trMachines.toMap())
        }

        // LOAD GEN7s
        run {
            val gen7TmResource = getResourceAsStream("machines/gen7_tm_map.csv")
            val gen7TmMachines = hashMapOf<Int, Machine>()

            InputStreamReader(gen7TmResource).use { reader ->
                val records = CSVFormat.EXCEL.parse(reader)
                records.forEach { record ->
                    val moveId = StringUtils.trim(record[0]).toInt()
                    val moveName = StringUtils.trim(record[1])
                    // Gen 7 names carry their own prefix, so 4 becomes "Gen7 TM04" and cannot
                    // match a Gen 8 "TM04" item.
                    val itemId = machineData.getItemId(MachineType.GEN_7_TM.toMachineString(moveId))
                    val machine = Machine(
                        machineNumber = moveId,
                        moveName = moveName,
                        itemId = itemId,
                        machineType = MachineType.GEN_7_TM
                    )
                    gen7TmMachines[machine.itemId] = machine
                }
            }
            toReturn.putAll(gen7TmMachines.toMap())
        }

        // LOAD HM TMs
        run {
            val hmMoves = getResourceAsStream("machines/hm_map.csv")
            val hmMachines = hashMapOf<Int, Machine>()

            InputStreamReader(hmMoves).use { reader ->
                val records = CSVFormat.EXCEL.parse(reader)

                records.forEach { record ->
                    val moveId = StringUtils.trim(record[0]).toInt()
                    val moveName = StringUtils.trim(record[1])
                    val machineType = MachineType.HM
                    val itemId = machineData.getItemId(machineType.toMachineString(moveId))
                    val machine = Machine(
                        moveName = moveName,
                        machineNumber = moveId,
                        itemId = itemId,
                        machineType = MachineType.HM
                    )
                    hmMachines[machine.itemId] = machine
                }
            }
            // HMs are merged last, so they replace any earlier entry that has the same item id.
            toReturn.putAll(hmMachines.toMap())
        }

        // Returns a read-only copy, so callers cannot change the internal hash map.
        return toReturn.toMap()
    }

    /**
     * Scans every item on each lookup. If names repeat, the first match in the map's iteration
     * order wins. No match throws instead of returning a default.
     */
    private fun Map<Int, ItemData>.getItemId(itemName: String): Int =
        values.firstOrNull {
            it.name == itemName
        }?.itemId ?: throw IllegalStateException("No item with name $itemName")


    /**
     * Parses rows the same way as the blocks in get(), but the caller's mapper builds each Machine
     * and so decides the item id and type. Entries are keyed by the resulting itemId, and later
     * rows overwrite earlier ones.
     */
    @Throws(IOException::class)
    private fun addMachinesFromCSV(
        resource: InputStream,
        mapper: (id: Int, name: String) -> Machine
    ): Map<Int, Machine> {
        val toReturn = hashMapOf<Int, Machine>()
        InputStreamReader(resource).use { reader ->
            val records = CSVFormat.EXCEL.parse(reader)
            records.forEach { record ->
                val moveId = StringUtils.trim(record[0]).toInt()
                val moveName = StringUtils.trim(record[1])
                val machine = mapper(moveId, moveName)
                toReturn[machine.itemId] = machine
            }
        }
        return toReturn.toMap()
    }

}
