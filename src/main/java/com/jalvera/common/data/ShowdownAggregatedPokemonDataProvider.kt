/*
 * Builds a map of aggregated Pokémon data, keyed by Showdown id, from a bundled Showdown JSON
 * resource. The constructor eagerly loads move data indexed by Showdown move id, and also loads
 * machine data. get then parses the JSON and converts each entry through toShowdownData. Each
 * entry's learnSet maps a move id to a list of learn codes. The helper methods scan it, filtering
 * codes by generation and method, to collect move names for the current generation and a set of
 * transfer moves for each earlier generation. Most helpers throw on a move id absent from the move
 * index.
 */
package com.jalvera.common.data

import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader

class ShowdownAggregatedPokemonDataProvider(
    tmDataLoader: MachineDataLoader,
    showdownMoveDataProvider: ShowdownMoveDataProvider,
    private val gson: Gson,
) : MappedDataLoader<String, ShowdownPokemonAggregatedData> {
    /**
     * Move records are indexed by Showdown id; if two records share an id, associateBy keeps the
     * last one.
     */
    private val showdownMoveDataById = showdownMoveDataProvider.get().values.associateBy { it.showdownId }.toMap()
    /**
     * Machine records are used only by getTmMoves, to check that each current-generation TM move
     * has a machine.
     */
    private val tmData = tmDataLoader.get()
    /**
     * getHmMoves compares these names with the move record's name, not its id.
     */
    private val allHms = setOf(
        "Rock Smash",
        "Surf",
        "Cut",
        "Fly",
        "Strength",
        "Waterfall",
        "Flash",
        "Whirlpool",
        "Rock Climb",
        "Dive",
    )

    /**
     * The resource is parsed on every call, with no caching. Gson reads untyped JSON into maps, so
     * each top-level value is one Pokémon's field map. Entries for which toShowdownData returns
     * null are dropped, and a repeated showdownId keeps the last entry.
     */
    override fun get(): Map<String, ShowdownPokemonAggregatedData> {
        val jsonReader = BufferedReader(
            InputStreamReader(getResourceAsStream("pokedex/showdown/showdown_data.json"))
        )
        return (gson.fromJson(jsonReader, Map::class.java) as Map<*, *>)
            .entries
            .mapNotNull { toShowdownData((it.value as Map<String, Any?>).toMap()) }
            .associateBy { it.showdownId }
    }

    private fun toShowdownData(data: Map<String, Any?>): ShowdownPokemonAggregatedData? {
        val showdownId = data["id"].toString()
        val name = data["name"].toString()
        // Gson gives untyped numbers as Double, so the text is parsed as a double and then
        // truncated; for example, 25.0 becomes 25. The same pattern is used for gen.
        val nintendoPokedexNum = data["num"].toString().toDouble().toInt()

        // Entries without a positive national dex number are skipped
        if (nintendoPokedexNum <= 0) {
            return null
        }
        // The first type is required; a second type is taken only when the list has exactly two
        // entries.
        val types = (data["types"] as List<String>)
        val type1 = PokemonType.getValueFromString(types[0])
        val type2 = getType2(types)
        val genderRatio = data["genderRatio"] as Map<String, Any?>
        val maleRatio = genderRatio["M"].toString().toDouble()
        val femaleRatio = genderRatio["F"].toString().toDouble()
        val formes = getFormes(data)
        val baseStats = getBaseStats(data["baseStats"] as Map<*, *>)
        val abilities = data["abilities"] as Map<String, Any?>
        val ability1 = abilities["0"].toString()
        // A Pokémon with one regular ability gets it as both ability1 and ability2. A missing
        // hidden ability becomes the text "null".
        val ability2 = (abilities["1"] ?: ability1).toString()
        val hiddenAbility = abilities["H"].toString()

        val weightInKg = data["weightkg"].toString().toDouble()
        val heightInMetre = data["heightm"].toString().toDouble()
        val gen = data["gen"].toString().toDouble().toInt()
        // Without a learnSet key an empty map is used, so every move set below comes out empty.
        val learnSets = (data["learnSet"] ?: emptyMap<String, Any?>()) as Map<*, *>
        val levelUpMoves = getLevelUpMoves(learnSets)
        val tmMoves = getTmMoves(learnSets)
        val eggMoves = getEggMoves(learnSets)
        val gen9tutorMoves = getTutorMoves(learnSets)
        val hmMoves = getHmMoves(learnSets)

        // Only the exact tier "Illegal" marks a ban; a missing tier counts as legal.
        val bannedInGen9 = (data["tier"]?.toString() ?: "Legal") == "Illegal"
        // This is true only for the Mega, Mega-X, Mega-Y and Gmax formes; any other forme, or a
        // missing one, gives false.
        val megaOrGMax =
            data["forme"]?.toString() == "Mega" ||
                    data["forme"]?.toString() == "Mega-X" ||
                    data["forme"]?.toString() == "Mega-Y" ||
                    data["forme"]?.toString() == "Gmax"
        // A missing previous evolution is stored as an empty string rather than null.
        val prevo = data["prevo"]?.toString() ?: ""
        // Keys run from 1 to CURRENT_GENERATION minus 1, so with generation 9 the map holds
        // entries 1 to 8.
        val transferMovesMap = (1..<CURRENT_GENERATION).associateWith { gen ->
            val transferMoves = getOtherTransferMoves(learnSets, gen)
            val tutorMoves = getTutorMoves(learnSets, gen)
            val eggMoves = getEggMoves(learnSets, gen)
            // Virtual-console transfer, tutor and egg moves for that generation are merged and
            // stored together as other transfer moves.
            val learnableMovesByFutureGen = transferMoves + tutorMoves + eggMoves
            // The event moves do not depend on gen, so every generation's entry holds the same
            // set.
            val transferMovesForGen = getEventMoves(learnSets)
            TransferMoves(
                tutorMoves = getTutorMoves(learnSets, gen),
                tmMoves = getTmMovesWithoutCheck(learnSets, gen),
                levelUpMoves = getLevelUpMoves(learnSets, gen),
                otherTransferMoves = learnableMovesByFutureGen,
                eventMoves = transferMovesForGen,
            )
        }

        // The arguments are positional, so their order must match the
        // ShowdownPokemonAggregatedData constructor.
        return ShowdownPokemonAggregatedData(
            showdownId,
            name,
            nintendoPokedexNum,
            type1,
            type2,
            maleRatio,
            femaleRatio,
            formes,
            baseStats,
            ability1,
            ability2,
            hiddenAbility,
            weightInKg,
            gen,
            levelUpMoves,
            tmMoves,
            eggMoves,
            gen9tutorMoves,
            bannedInGen9,
            megaOrGMax,
            prevo,
            heightInMetre,
            hmMoves,
            transferMovesMap,
        )
    }

    /**
     * Collects moves whose learn code is <n>S<m>, with n and m each from 1 to 20, such as 9S1 or
     * 7S12. A code outside those ranges is not matched. Each of the 400 codes costs a full scan of
     * the learn set through getMoveData.
     */
    private fun getEventMoves(learnSets: Map<*, *>): Set<String> {
        val toReturn = HashSet<String>()
        for (level in 1..20) {
            for (id in 1..20) {
                toReturn.addAll(getMoveData(learnSets, "${id}S${level}"))
            }
        }
        return toReturn
    }

    /**
     * A move is added only if its name is in allHms and one of its codes is 4M, 5M or 6M. For
     * example, Surf with codes 4M and 9M is added once, while an HM learned only through 9M is
     * not. An unknown move id throws.
     */
    private fun getHmMoves(learnSets: Map<*, *>): Set<String> {
        val toReturn = HashSet<String>()
        for (moveData in learnSets) {
            val moveId = moveData.key
            val waysOfLearningSet = moveData.value as List<*>
            val moveData = showdownMoveDataById[moveId.toString()]
                ?: throw IllegalStateException(
                    "Could not find move with id $moveId"
                )
            for (wayOfLearning in waysOfLearningSet) {
                if (allHms.contains(moveData.name)) {
                    if (wayOfLearning == "6M" || wayOfLearning == "4M" || wayOfLearning == "5M") {
                        toReturn.add(moveData.name)
                    }
                }
            }
        }
        return toReturn
    }

    /**
     * Joins the three optional name lists and removes duplicates; an absent list counts as empty.
     */
    private fun getFormes(data: Map<String, Any?>): Set<String> {
        val formes = (data["otherFormes"] ?: emptyList<String>()) as List<String>
        val forms = (data["otherForms"] ?: emptyList<String>()) as List<String>
        val cosmetic = (data["cosmeticFormes"] ?: emptyList<String>()) as List<String>
        return (formes + forms + cosmetic).toSet()
    }

    /**
     * Matches the exact code formed from gen and a letter through getMoveData; for example,
     * generation 5 looks for 5V, and the two helpers below look for 5T and 5E.
     */
    private fun getOtherTransferMoves(learnSets: Map<*, *>, gen: Int = CURRENT_GENERATION): Set<String> {
        return getMoveData(learnSets, "${gen}V")
    }

    private fun getTutorMoves(learnSets: Map<*, *>, gen: Int = CURRENT_GENERATION): Set<String> {
        return getMoveData(learnSets, "${gen}T")
    }

    private fun getEggMoves(learnSets: Map<*, *>, gen: Int = CURRENT_GENERATION): Set<String> {
        return getMoveData(learnSets, "${gen}E")
    }

    /**
     * Only code 9M counts here. An unknown move id is printed without a newline and then skipped,
     * while a 9M move with no machine of the same name in tmData throws.
     */
    private fun getTmMoves(learnSets: Map<*, *>): Set<String> {
        val toReturn = HashSet<String>()
        for (moveData in learnSets) {
            val moveId = moveData.key
            val waysOfLearningSet = moveData.value as List<*>
            val moveData = showdownMoveDataById[moveId.toString()]
            if (moveData == null) {
                print(
                    "Could not find move with id $moveId"
                )
                continue
            }
            for (wayOfLearning in waysOfLearningSet) {
                if (wayOfLearning == "9M") {
                    if (tmData.values.none { it.moveName == moveData.name}) {
                        throw IllegalArgumentException("No TM/TR with name ${moveData.name}")
                    }
                    toReturn.add(moveData.name)
                }
            }
        }
        return toReturn
    }

    /**
     * Performs the same scan as getTmMoves for any generation's M code, but without the machine
     * check.
     */
    private fun getTmMovesWithoutCheck(learnSets: Map<*, *>, gen: Int = CURRENT_GENERATION): Set<String> {
        val toReturn = HashSet<String>()
        for (moveData in learnSets) {
            val moveId = moveData.key
            val waysOfLearningSet = moveData.value as List<*>
            val moveData = showdownMoveDataById[moveId.toString()]
            if (moveData == null) {
                print(
                    "Could not find move with id $moveId"
                )
                continue
            }
            for (wayOfLearning in waysOfLearningSet) {
                if (wayOfLearning == "${gen}M") {
                    toReturn.add(moveData.name)
                }
            }
        }
        return toReturn
    }

    /**
     * Returns the names of moves that have a code exactly equal to filter; an unknown move id
     * throws IllegalStateException.
     */
    private fun getMoveData(learnSets: Map<*, *>, filter: String): HashSet<String> {
        val toReturn = HashSet<String>()
        for (moveData in learnSets) {
            val moveId = moveData.key
            val waysOfLearningSet = moveData.value as List<*>
            val moveData = showdownMoveDataById[moveId.toString()]
                ?: throw IllegalStateException(
                    "Could not find move with id $moveId"
                )
            for (wayOfLearning in waysOfLearningSet) {
                if (wayOfLearning == filter) {
                    toReturn.add(moveData.name)
                }
            }
        }
        return toReturn
    }

    /**
     * Groups move names by level. A code containing <gen>L has that part removed and the rest
     * parsed as the level. For example, 9L15 puts the move under 15, and a move with both 9L1 and
     * 9L20 appears under both levels.
     */
    private fun getLevelUpMoves(learnSets: Map<*, *>, gen: Int = CURRENT_GENERATION): Map<Int, Set<String>> {
        val toReturn = HashMap<Int, MutableSet<String>>()
        for (moveData in learnSets) {
            val moveId = moveData.key
            val waysOfLearningSet = moveData.value as List<*>
            val moveData = showdownMoveDataById[moveId.toString()]
                ?: throw IllegalStateException(
                    "Could not find move with id $moveId"
                )
            for (wayOfLearning in waysOfLearningSet) {
                // The cast requires every learn code to be a String.
                if ((wayOfLearning as String).contains("${gen}L")) {
                    val level = wayOfLearning.replace("${gen}L", "").toInt()
                    toReturn.getOrPut(level) { HashSet() }.add(moveData.name)
                }
            }
        }
        return toReturn
    }

    /**
     * Single-type entries, and type lists of any other length, get null.
     */
    private fun getType2(types: List<String>): PokemonType? = when (types.size) {
        2 -> PokemonType.getValueFromString((types[1]))
        else -> null
    }
}
