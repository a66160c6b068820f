/*
 * Turns reward CSV resources into Reward objects keyed by the id column, looking up item names in
 * the given item data. getRewardsGrouped keeps every row for an id, in file order. getRewards
 * keeps only one reward per id. Both read a Type column, plus Item and Quantity where the type
 * needs them.
 */
package com.jalvera.common.pass

import com.jalvera.common.data.ItemData
import com.jalvera.common.data.getResourceAsStream
import com.jalvera.common.reward.Reward
import com.jalvera.common.reward.RewardType
import java.io.InputStreamReader
import java.util.HashMap
import java.util.LinkedList
import kotlin.text.Charsets
import org.apache.commons.csv.CSVFormat

fun getRewardsGrouped(itemData: Map<Int, ItemData>, fileName: String, idColumn: String = "Level"): Map<Int, List<Reward>>{
    val toReturn = HashMap<Int, MutableList<Reward>>()


    // The reader is closed when parsing ends, including when a row throws.
    InputStreamReader(getResourceAsStream(fileName), Charsets.UTF_8).use { reader ->
        val parser = CSVFormat.EXCEL.withFirstRecordAsHeader().withSkipHeaderRecord().parse(reader)

        for (record in parser) {
            // A blank or non-numeric id throws and aborts the whole load.
            val id = record[idColumn].toInt()
            val type = RewardType.get(record["Type"].toString())

            try {
                // Rows that share an id go into the same list. For example, two rows with Level 3
                // produce a two-element list at key 3.
                toReturn.computeIfAbsent(id) { LinkedList() }.add(
                    when (type) {
                        // NONE rows still create an entry for their id, even though they grant
                        // nothing.
                        RewardType.NONE -> Reward.EmptyReward(id)
                        RewardType.ITEM -> {
                            val item = getItemData(itemData, record["Item"])

                            val qty = record["Quantity"].toInt()

                            Reward.ItemReward(id, item, qty)
                        }

                        RewardType.DONATOR_TOKENS -> {
                            val qty = record["Quantity"].toInt()
                            Reward.DonatorTokensReward(id, qty)
                        }
                    }
                )
            } catch (e: Exception) {
                throw e
            }
        }
    }

    return toReturn
}

fun getRewards(itemData: Map<Int, ItemData>, fileName: String, idColumn: String = "Level"): Map<Int, Reward>{
    val toReturn = HashMap<Int, Reward>()


    InputStreamReader(getResourceAsStream(fileName), Charsets.UTF_8).use { reader ->
        val parser = CSVFormat.EXCEL.withFirstRecordAsHeader().withSkipHeaderRecord().parse(reader)

        for (record in parser) {
            val id = record[idColumn].toInt()
            val type = RewardType.get(record["Type"].toString())

            try {
                val reward = when (type) {
                        RewardType.NONE -> Reward.EmptyReward(id)
                        RewardType.ITEM -> {
                            val item = getItemData(itemData, record["Item"])

                            val qty = record["Quantity"].toInt()

                            Reward.ItemReward(id, item, qty)
                        }

                        RewardType.DONATOR_TOKENS -> {
                            val qty = record["Quantity"].toInt()
                            Reward.DonatorTokensReward(id, qty)
                        }
                }

                // A later row with the same id overwrites the earlier one, so only the last row
                // for each id is kept.
                toReturn[id] = reward
            } catch (e: Exception) {
                throw e
            }
        }
    }

    return toReturn
}

/**
 * Scans every entry and returns the first item whose name matches, ignoring case. An unknown name
 * throws IllegalStateException, which fails the whole load.
 */
fun getItemData(itemData: Map<Int, ItemData>, itemName: String): ItemData =  itemData.entries.firstOrNull {
    it.value.name.equals(itemName, ignoreCase = true)
}?.value ?: error("$itemName not found.")
