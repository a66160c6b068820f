/*
 * Builds a map from surprise box id to SurpriseBox by reading each JSON array listed in
 * filesToIterate from chest/surprise. Only each box's id is checked against the injected lookup;
 * item names are not validated here. Before a box is stored, its items are reordered so the
 * highest chances come first. Nothing is caught or logged here, so the first exception leaves get
 * and the partly filled map is dropped.
 */
package com.jalvera.common.chest

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalvera.common.data.ItemData
import com.jalvera.common.data.MappedDataLoader
import com.jalvera.common.data.getResource
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import javax.inject.Inject
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class SurpriseChestLoader @Inject constructor(
    private val gson: Gson,
    private val itemDataFun: (Int) -> ItemData?
) : MappedDataLoader<Int, SurpriseBox> {

    private val logger: Logger = LogManager.getLogger(SurpriseChestLoader::class.java)

    companion object {
        // Files are read in the listed order, and a later file's box replaces an earlier one with
        // the same id.
        private val filesToIterate = setOf(
            "apple_basket.json",
            "red_envelope.json",
            "bronze_blaze_chest.json",
            "silver_blaze_chest.json",
            "gold_blaze_chest.json",
            "gen_8_tm_chest.json",
            "gen_8_tr_chest.json",
            "evo_stone_chest.json",
            "bronze_easter_chest.json",
            "silver_easter_chest.json",
            "gold_easter_chest.json",
            "bronze_halloween_chest.json",
            "silver_halloween_chest.json",
            "gold_halloween_chest.json",
            "halloween_witch_hat_box.json",
            "halloween_wizard_hat_box.json",
            "halloween_hat_box.json",
            "halloween_mystery_chest.json",
            "summer_mystery_chest.json",
            "shadow_mount_box.json",
            "halloween_broom_mount_box.json",
            "bronze_christmas_chest.json",
            "silver_christmas_chest.json",
            "gold_christmas_chest.json",
            "christmas_mystery_chest.json",
            "bronze_summer_chest.json",
            "silver_summer_chest.json",
            "gold_summer_chest.json",
            "hawaiian_t_shirt_chest.json",
            "squirtle_squad_shades_chest.json",
            "cw_pickaxe_skin_chest.json",
            "halloween_spectrier_mount_box.json",
            "easter_egg_chest.json",
            "ghost_rider_mount_chest.json",
            "lollipop_mount_chest.json",
            "cauldron_chest.json"
        )

    }

    override fun get(): Map<Int, SurpriseBox> {

        val toReturn = mutableMapOf<Int, SurpriseBox>()

        for (file in filesToIterate) {

            // use closes the stream even when parsing or validation throws.
            getResource("chest/surprise/$file").openStream().use { inputStream ->
                logger.info("Loading {}", file)

                val list = gson.fromJson<ArrayList<SurpriseBox>>(
                    InputStreamReader(inputStream, StandardCharsets.UTF_8),
                    object : TypeToken<ArrayList<SurpriseBox>>() {}.type
                ) as List<SurpriseBox>

                list.forEach { originalSurpriseBox: SurpriseBox ->
                    itemDataFun.validateBox(originalSurpriseBox)
                    // copy keeps id and rewardCount and swaps in the sorted list. Sorting by
                    // chances ascending, ties by quantity descending, then reversing gives chances
                    // descending with quantity ascending: (0.2,"10"), (0.5,"1"), (0.5,"3") becomes
                    // (0.5,"1"), (0.5,"3"), (0.2,"10"). Quantity is a String, so ties compare as
                    // text, where "10" comes before "3".
                    val surpriseBox: SurpriseBox = originalSurpriseBox.copy(
                        items = originalSurpriseBox.items
                            .sortedWith(compareBy<SurpriseItem> { it.chances }.thenByDescending { it.quantity })
                            .reversed()
                    )

                    toReturn[originalSurpriseBox.id] = surpriseBox
                }
            }
        }

        return toReturn
    }
}
