/*
 * Builds a map from bundle box id to BundleItemBox by reading each JSON file named in
 * filesToIterate from the chest/bundle resources. Gson turns each file's JSON array into
 * BundleItemBox objects. Each box is stored only after its id and every item name resolve through
 * the two injected lookups. A failure in any file is logged with that file's name and rethrown, so
 * get returns either the whole map or nothing. The lookups must already know every id and name the
 * files use, or get throws.
 */
package com.jalvera.common.chest

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalvera.common.data.ItemData
import com.jalvera.common.data.MappedDataLoader
import com.jalvera.common.data.getResource
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import javax.inject.Inject
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * The two lookups, by item id and by item name, return null when nothing matches, and validation
 * turns that null into an error.
 */
class BundleChestLoader @Inject constructor(
    private val gson: Gson,
    private val itemIdToDataFun: (Int) -> ItemData?,
    private val itemNameToDataFun: (String) -> ItemData?
) : MappedDataLoader<Int, BundleItemBox> {

    private val logger: Logger = LogManager.getLogger(BundleChestLoader::class.java)

    companion object {

        // Files are read in the order listed, because setOf keeps insertion order, and a name
        // written twice is loaded only once. When two files use the same box id, the box from the
        // later file wins.
        private val filesToIterate = setOf(
            "bulma_bundle.json",
            "cave_costume.json",
            "hitman_bundle.json",
            "morrigan_aensland.json",
            "panda_bundle.json",
            "female_officer_bundle.json",
            "gloria_bundle.json",
            "male_officer_bundle.json",
            "officer_jenny_bundle.json",
            "victor_bundle.json",
            "android_18_bundle.json",
            "beerus_bundle.json",
            "broly_black_bundle.json",
            "broly_bundle.json",
            "broly_tan_bundle.json",
            "broly_white_bundle.json",
            "caulifla_bundle.json",
            "goku_bundle.json",
            "kale_bundle.json",
            "vados_bundle.json",
            "vegeta_bundle.json",
            "new_panda_bundle.json",
            "serena_costume_bundle.json",
            "alain_costume_bundle.json",
            "eevee_costume_bundle_male.json",
            "eevee_costume_bundle_female.json",
            "gengar_costume_bundle_male.json",
            "gengar_costume_bundle_female.json",
            "pikachu_costume_bundle_male.json",
            "pikachu_costume_bundle_female.json",
            "harley_quinn_costume_bundle.json",
            "oogieboogie_costume_bundle.json",
            "angel_female_costume_bundle.json",
            "dementor_female_costume_bundle.json",
            "dementor_male_costume_bundle.json",
            "mummy_female_costume_bundle.json",
            "misty_costume_bundle.json",
            "banette_costume_bundle.json",
            "mummy_male_costume_bundle.json",
            "mimikyu_costume_bundle.json",
            "devil_female_costume_bundle.json",
            "marnie_costume_bundle.json",
            "joker_costume_bundle.json",
            "angel_male_costume_bundle.json",
            "devil_male_costume_bundle.json",
            "piers_costume_bundle.json",
            "skeleton_female_costume_bundle.json",
            "skeleton_male_costume_bundle.json",
            "stitch_costume_bundle.json",
            "vampire_female_costume_bundle.json",
            "vampire_male_costume_bundle.json",
            "witch_costume_bundle.json",
            "wizard_costume_bundle.json",
            "zombie_pirate_female_costume_bundle.json",
            "zombie_pirate_male_costume_bundle.json",
            "female_santa_costume_bundle.json",
            "female_nutcracker_costume_bundle.json",
            "grinch_costume_bundle.json",
            "male_nutcracker_costume_bundle.json",
            "male_santa_costume_bundle.json",
            "stantler_(rudolph)_costume_bundle.json",
            "abomasnow_costume_bundle.json",
            "sandslash_costume_bundle.json",
            "alolan_sandslash_costume_bundle.json",
            "ninetales_costume_bundle.json",
            "incineroar_bundle.json",
            "decidueye_bundle.json",
            "primarina_bundle.json",
            "world_boss_bundles.json",
            "halloween_2022_costumes.json",
            "superhero_costumes.json",
            "halloween_2023_costumes.json",
            "christmas_2023_costumes.json",
            "hoenn_costume_bundle.json",
            "mining_genesis_bundle.json",
            "hoenn_limited_bundles.json",
            "kanto_limited_bundles.json",
            "easter_costume_bundle.json",
            "halloween_limited_bundles.json",
            "kyurem_bundle.json",
            "diancie_bundle.json",
            "reshiram_bundle.json"
        )
    }


    @Suppress("JSON_FORMAT_REDUNDANT")
    @Throws(IOException::class)
    override fun get(): Map<Int, BundleItemBox> {

        val toReturn = mutableMapOf<Int, BundleItemBox>()

        for (file in filesToIterate) {

            // Any exception from opening, parsing or validation reaches the catch below, so the
            // failing file is named in the log before the load stops.
            try {

                // use closes the stream whether the block ends normally or throws, including the
                // validation errors raised inside it.
                getResource("chest/bundle/${file}").openStream().use { inputStream: InputStream ->
                    logger.info("Loading {}", file)

                    // The anonymous TypeToken subclass keeps the full ArrayList<BundleItemBox>
                    // type at runtime, so Gson builds BundleItemBox elements instead of generic
                    // maps.
                    val list = gson.fromJson<ArrayList<BundleItemBox>>(
                        InputStreamReader(inputStream, StandardCharsets.UTF_8),
                        object : TypeToken<ArrayList<BundleItemBox>>() {}.type
                    ) as List<BundleItemBox>

                    // Validation runs before the put, so a failing box is never stored. Boxes
                    // already added from the same file are lost too, because the exception leaves
                    // get.
                    list.forEach { bundleItemBox: BundleItemBox ->

                        itemIdToDataFun.validateBox(bundleItemBox)
                        // Checks names in list order and stops at the first one that does not
                        // resolve: with items a and b where only a exists, it fails on b.
                        itemNameToDataFun.validateItems(bundleItemBox)

                        // A repeated id replaces the earlier box, so the map can hold fewer
                        // entries than the number of boxes read.
                        toReturn[bundleItemBox.id] = bundleItemBox
                    }
                }

            } catch (e: Exception) {
                logger.error("Could not load file {}", file, e)
                // Rethrowing keeps the original exception type, so a validation
                // IllegalArgumentException reaches the caller unchanged.
                throw e
            }
        }

        return toReturn
    }
}
