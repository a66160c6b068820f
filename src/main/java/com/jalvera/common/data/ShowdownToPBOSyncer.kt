/*
 * Reconciles the project's own Pokémon entries, loaded through pboPokemonDataLoader, with
 * aggregated Showdown data, move and machine tables, CSV files and an older data set, and writes
 * the result back as JSON. Each public method is a separate pass: it loads the entries again,
 * usually rekeys them by showdownId or by name, edits abilities, types, form links, flags or move
 * sets in place, and rewrites pokemondata.json in the working directory, mostly sorted by
 * pokedexNumber. The passes depend on each other through the data. syncFormes fills otherFormes,
 * which getFormeTobase, syncIsForm, syncTypesAndAbilities and the form-copying steps read later,
 * so form links must exist before those passes run. The one field built here,
 * machineDataByMoveName, is made once per instance and used by getTmMoves to turn move names into
 * generation 9 TM entries.
 */
package com.jalvera.common.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalvera.common.utils.loadCSVWithHeaders
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.Locale

/**
 * The three providers are kept and queried on every call, but machineDataLoader is only a
 * constructor parameter. Machine data is therefore read once, when the instance is built, and
 * later changes to it are not seen by this instance.
 */
class ShowdownToPBOSyncer(
    private val showdownAggregatedPokemonDataProvider: ShowdownAggregatedPokemonDataProvider,
    private val pboPokemonDataLoader: PBOPokemonDataLoader,
    private val moveDataProvider: ShowdownMoveDataProvider,
    machineDataLoader: MachineDataLoader
) {

    /**
     * Groups every machine record by moveName, so a move with several machine records keeps all of
     * them in one list. getTmMoves later filters each list down to GEN_9_TM records.
     */
    private val machineDataByMoveName = machineDataLoader.get().values.groupBy { it.moveName }

    /**
     * Recomputes illegalMoves for every entry that has a Showdown record. The illegal set is every
     * move Showdown lists for earlier generations (tutor, TM, level-up, other transfer and event
     * moves) that the entry does not have in its level-up, tutor, TM, egg or HM sets. Entries
     * whose showdownId has no Showdown record inherit everything from their base form once the
     * main loop is done. Example: earlier-generation moves {A, B, C} and current moves {A, D} give
     * illegalMoves {B, C}.
     */
    fun addGen9BannedMovesToPokemonsIllegalMove() {
        val pboPokemonData = pboPokemonDataLoader.get()
        // associateBy keeps the last entry for a repeated showdownId, so entries that share a
        // showdownId collapse to one, and only that one is written at the end.
        val pboPokemonByShowdownId = pboPokemonData.values.associateBy { it.showdownId }
        val showdownData = showdownAggregatedPokemonDataProvider.get()
        // Collects the ids that have no Showdown record. They are handled only after the main
        // loop, so every base form's moves are already final when they are copied.
        val formsToSync = mutableSetOf<String>()
        getGen9BannedMoves()
        pboPokemonByShowdownId.forEach { (id, pokemon) ->
            val showdownPokemonAggregatedData = showdownData[id]
            if (showdownPokemonAggregatedData != null) {

                val allPossibleMovesFromShowdown = mutableSetOf<String>()
                // The generation key is ignored and all earlier generations are merged into one
                // set, so a move seen in any earlier generation counts.
                showdownPokemonAggregatedData.tutorAndTmMovesByGenBeforeCurrentGen.forEach { (_, moves) ->
                    allPossibleMovesFromShowdown += moves.tutorMoves
                    allPossibleMovesFromShowdown += moves.tmMoves
                    allPossibleMovesFromShowdown += moves.levelUpMoves.values.flatten()
                    allPossibleMovesFromShowdown += moves.otherTransferMoves
                    allPossibleMovesFromShowdown += moves.eventMoves
                }

                // Holds what the entry can learn now, from its own five move sets. Anything
                // Showdown lists for earlier generations that is absent here becomes illegal.
                val allPossibleMovesForThisPokemon = mutableSetOf<String>()
                allPossibleMovesForThisPokemon += pokemon.levelUpMoves.values.flatten()
                allPossibleMovesForThisPokemon += pokemon.tutorMoves
                allPossibleMovesForThisPokemon += pokemon.tmMovesByMachineType.values.flatten()
                allPossibleMovesForThisPokemon += pokemon.eggMoves
                allPossibleMovesForThisPokemon += pokemon.hmMoves


                // Set difference. With Showdown {A, B, C} and own moves {A, D}, the result is {B,
                // C}. Moves the entry has that Showdown never listed, such as D, play no part.
                val illegalMovesForThisPokemon = allPossibleMovesFromShowdown - allPossibleMovesForThisPokemon
                // Cleared first, so the list is replaced rather than merged with whatever an
                // earlier run stored.
                pokemon.illegalMoves.clear()
                pokemon.illegalMoves += illegalMovesForThisPokemon
                // These three names are taken back out of illegalMoves whenever they land there,
                // even if Showdown's older data lists them and the entry lacks them.
                pokemon.illegalMoves.remove("Hidden Power Water")
                pokemon.illegalMoves.remove("Hidden Power")
                pokemon.illegalMoves.remove("Hail")

                pokemon.tutorMoves -= illegalMovesForThisPokemon
                pokemon.eggMoves -= illegalMovesForThisPokemon
                pokemon.tmMovesByMachineType.forEach { it.value -= illegalMovesForThisPokemon }

                // Every entry with Showdown data gets Hidden Power in its GEN_9_TM set, and the
                // set is created when absent. Forms without Showdown data receive it through the
                // copy from their base below.
                pokemon.tmMovesByMachineType
                    .computeIfAbsent(MachineType.GEN_9_TM) { mutableSetOf() }
                    .add("Hidden Power")

                pokemon.levelUpMoves.forEach { it.value -= illegalMovesForThisPokemon }
            } else {
                // no showdown data: copy the moves from the base form afterwards
                formsToSync += pokemon.showdownId
            }
        }

        // Maps each form's showdownId to the showdownId of the entry that lists it in otherFormes.
        // This is how each id in formsToSync finds its base.
        val formeTobase = getFormeTobase(pboPokemonData)

        // A form that no entry lists in otherFormes, or whose base is not among the loaded
        // entries, throws IllegalStateException and ends the pass before anything is written.
        formsToSync.forEach { formName ->
            val s = formeTobase[formName] ?: throw IllegalStateException("$formName could not be found")
            val basePokemonData = pboPokemonByShowdownId[s] ?: throw IllegalStateException("$formName could not be found")
            // The !! cannot fail here, because formName was taken from the showdownId of a value
            // in this same map, and that showdownId is its key.
            val formPokemonData = pboPokemonByShowdownId[formName]!!
            // Each move collection is cleared and then refilled, so the form ends up with exactly
            // the base's moves, not a union with its own.
            formPokemonData.illegalMoves.clear()
            formPokemonData.illegalMoves += basePokemonData.illegalMoves
            formPokemonData.tutorMoves.clear()
            formPokemonData.tutorMoves += basePokemonData.tutorMoves
            formPokemonData.eggMoves.clear()
            formPokemonData.eggMoves += basePokemonData.eggMoves
            formPokemonData.tmMovesByMachineType.clear()
            basePokemonData.tmMovesByMachineType.forEach {
                // toSet gives the form its own set objects, so any later edit to the base's sets
                // in this run does not show up in the form.
                formPokemonData.tmMovesByMachineType[it.key] = it.value.toSet()
            }
            formPokemonData.levelUpMoves.clear()
            basePokemonData.levelUpMoves.forEach {
                formPokemonData.levelUpMoves[it.key] = it.value.toSet()
            }
        }

        // The written array is ordered by pokedexNumber. sortedBy is stable, so entries with equal
        // numbers keep their map order.
        val toAdd = pboPokemonByShowdownId.values
            .sortedBy { it.pokedexNumber }
            .toList()

        val gson = Gson()
        val json = gson.toJson(toAdd)
        // With explicit options Files.write adds WRITE itself. CREATE makes the file if it is
        // absent, and TRUNCATE_EXISTING drops the old contents, so the file holds only this JSON
        // array.
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
    }

    /**
     * Adds to tutorMoves every move Showdown shows as reachable by transfer, as long as the entry
     * does not already have it and it is not in the banned list. Reachable means Showdown's
     * current tutor moves plus earlier generations' tutor, TM, level-up and other transfer moves.
     * Event moves are not counted here. Example: reachable {A, B, C}, where the entry has A in its
     * level-up set and B is banned, adds only C.
     */
    fun addTransferMoves() {
        val pboPokemonData = pboPokemonDataLoader.get()
        val pboPokemonByShowdownId = pboPokemonData.values.associateBy { it.showdownId }
        val showdownData = showdownAggregatedPokemonDataProvider.get()
        val formsToSync = mutableSetOf<String>()
        // Read once per call, from the CSV plus the generated Hidden Power names.
        val illegalMoves = getGen9BannedMoves()
        pboPokemonByShowdownId.forEach { (id, pokemon) ->
            val showdownPokemonAggregatedData = showdownData[id]
            if (showdownPokemonAggregatedData != null) {

                val transferMoves = mutableSetOf<String>()
                transferMoves += showdownPokemonAggregatedData.tutorMoves
                showdownPokemonAggregatedData.tutorAndTmMovesByGenBeforeCurrentGen.forEach { (_, moves) ->
                    transferMoves += moves.tutorMoves
                    transferMoves += moves.tmMoves
                    transferMoves += moves.levelUpMoves.values.flatten()
                    transferMoves += moves.otherTransferMoves
                }
                // The result is the transfer moves found in none of the tutor, egg, TM or level-up
                // sets and not banned. The order of the subtractions does not change it.
                val newMovesToAdd = (transferMoves - pokemon.tutorMoves - pokemon.eggMoves -
                        pokemon.tmMovesByMachineType.values.flatten().toSet().toSet() -
                        pokemon.levelUpMoves.values.flatten().toSet() - illegalMoves)
                // This pass only adds. Existing tutor moves are never removed by it.
                pokemon.tutorMoves += newMovesToAdd
            } else {
                // Forms without Showdown data are handled after the loop, so their base's
                // tutorMoves already include the moves added above.
                formsToSync += pokemon.showdownId
            }
        }

        val formeTobase = getFormeTobase(pboPokemonData)

        formsToSync.forEach { formName ->
            val basePokemonData = pboPokemonByShowdownId[formeTobase[formName]!!]!!
            val formPokemonData = pboPokemonByShowdownId[formName]!!
            // Only tutorMoves is replaced for such forms. Their other move sets stay as they were
            // loaded.
            formPokemonData.tutorMoves.clear()
            basePokemonData.tutorMoves.forEach {
                formPokemonData.tutorMoves += it
            }
        }

        val toAdd = pboPokemonByShowdownId.values.sortedBy { it.pokedexNumber }.toList()

        val gson = Gson()
        val json = gson.toJson(toAdd)
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
    }

    /**
     * Copies ability1, ability2 and hiddenAbility from Showdown to each entry with a matching
     * showdownId, and to every entry listed in its otherFormes. Forms are overwritten from their
     * base inside the same loop. A form that has its own Showdown record therefore keeps its own
     * abilities only if it is visited after its base, so map order decides the outcome.
     */
    fun syncTypesAndAbilities() {
        val showdownData = showdownAggregatedPokemonDataProvider.get()
        val data = pboPokemonDataLoader.get()
        // Iterates the loader's map under its own keys, so no entries collapse in this pass. The
        // key itself is not used.
        data.forEach { (id, pokemon) ->
            val showdownPokemonAggregatedData = showdownData[pokemon.showdownId]
            if (showdownPokemonAggregatedData != null) {
                pokemon.ability1 = showdownPokemonAggregatedData.ability1
                pokemon.ability2 = showdownPokemonAggregatedData.ability2
                pokemon.hiddenAbility = showdownPokemonAggregatedData.hiddenAbility

                pokemon.otherFormes.forEach { otherForme ->
                    val otherFormes = data.values.filter { it.showdownId == otherForme }
                    otherFormes.forEach {
                        it.ability1 = showdownPokemonAggregatedData.ability1
                        it.ability2 = showdownPokemonAggregatedData.ability2
                        it.hiddenAbility = showdownPokemonAggregatedData.hiddenAbility
                    }
                }
            }


            // Runs for every entry, whether or not it has Showdown data: a null type2 becomes
            // PokemonType.None and is logged.
            if (pokemon.type2 == null) {
                pokemon.type2 = PokemonType.None
                println("Updating type for ${pokemon.name}")
            }
            // Compares with the text "null", not with a null reference. Such an entry takes
            // ability1 as its hidden ability.
            if (pokemon.hiddenAbility == "null") {
                pokemon.hiddenAbility = pokemon.ability1
                println("Updating ability for ${pokemon.name}")
            }
        }

        val toAdd = data.values.sortedBy { it.pokedexNumber }.toList()

        val gson = Gson()
        val json = gson.toJson(toAdd)
        // Without CREATE in the options, Files.write throws NoSuchFileException when
        // pokemondata.json does not exist yet.
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING)
    }

    /**
     * Builds a new set on every call from the Name column of pokedex/gen_8_removed_moves.csv, plus
     * "Hidden Power " followed by each PokemonType value's string form. Each caller gets its own
     * mutable set, so editing it does not affect later calls, but the CSV is read again every
     * time.
     */
    private fun getGen9BannedMoves(): MutableSet<String> {
        val notGen8Moves = mutableSetOf<String>()
        loadCSVWithHeaders("pokedex/gen_8_removed_moves.csv") {
            val move = it["Name"]
            notGen8Moves += move
        }
        PokemonType.values().forEach {
            notGen8Moves += "Hidden Power $it"
        }
        return notGen8Moves
    }

    /**
     * Fills each entry's otherFormes from the formes list of its Showdown record, turning each
     * forme into an id. A forme that is itself a Showdown key is used unchanged. Otherwise the
     * first Showdown record whose name equals it supplies its key. Failing that, the first loaded
     * entry with that name supplies its showdownId. As a last resort the forme is lowercased and
     * its hyphens removed. This pass only adds to otherFormes and never removes from it.
     */
    fun syncFormes() {
        val showdownPokemonDataByShowdownId = showdownAggregatedPokemonDataProvider.get()
        // Keyed by showdownId, so the key found by a name search below is that entry's showdownId.
        val pboPokemonByShowdownId = pboPokemonDataLoader.get().values.associateBy { it.showdownId }
        pboPokemonByShowdownId.forEach { (id, data) ->
            val showdownData = showdownPokemonDataByShowdownId[id]
            if (showdownData == null) {
                // Entries without a Showdown record are reported, and their otherFormes stay
                // unchanged.
                println("Showdown data missing for pokemon $id")
            } else {
                showdownData.formes.forEach { forme ->
                    if (showdownPokemonDataByShowdownId[forme] == null) {
                        // check name
                        val formData = showdownPokemonDataByShowdownId.entries.firstOrNull { it.value.name == forme }
                        // Reached when the forme is neither a Showdown key nor any Showdown
                        // record's name. The loaded entries' names are tried next.
                        if (formData == null) {
                            val alreadyExistingPBOPokemon = pboPokemonByShowdownId.entries.firstOrNull { it.value.name == forme }
                            if (alreadyExistingPBOPokemon == null) {
                                println("missing $forme")
                                // Example: "Abc-Def" becomes "abcdef". Lowercasing uses the
                                // default locale, so on machines with a different locale the
                                // result can differ.
                                data.otherFormes.add(forme.lowercase(Locale.getDefault()).replace("-", ""))
                            } else {
                                // The map's key is the entry's showdownId, so the forme is stored
                                // as that id.
                                data.otherFormes.add(alreadyExistingPBOPokemon.key)
                            }
                        } else {
                            data.otherFormes.add(formData.key)
                        }
                    } else {
                        data.otherFormes.add(forme)
                    }
                }
            }
        }


        val toAdd = pboPokemonByShowdownId.values.sortedBy { it.pokedexNumber }.toList()

        val gson = Gson()
        val json = gson.toJson(toAdd)
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
    }

    /**
     * Marks every loaded entry that appears in some entry's otherFormes as a form. It also sets
     * isMegaOrGmax for every entry from Showdown's megaOrGMax, using false when no Showdown record
     * exists. The form flag is only ever set to true here, so an entry no longer listed anywhere
     * keeps the value it was loaded with.
     */
    fun syncIsForm() {
        val pboPokemonByShowdownId = pboPokemonDataLoader.get().values.associateBy { it.showdownId }
        val showdownPokemonDataByShowdownId = showdownAggregatedPokemonDataProvider.get()
        pboPokemonByShowdownId.forEach { (showdownId, data) ->
            if (data.otherFormes.isNotEmpty()) {
                data.otherFormes.forEach {
                    println(it)
                    // This local data shadows the outer entry. It is the listed forme's own entry,
                    // or null when that id is not loaded, in which case nothing happens.
                    val data = pboPokemonByShowdownId[it]
                    if (data != null) {
                        data.setForm(true)
                    }
                }
            }

            // The Elvis operator gives false for entries whose showdownId has no Showdown record.
            data.isMegaOrGmax = showdownPokemonDataByShowdownId[showdownId]?.megaOrGMax
                ?: false
        }

        val toAdd = pboPokemonByShowdownId.values.sortedBy { it.pokedexNumber }.toList()

        val gson = Gson()
        val json = gson.toJson(toAdd)
        Files.write(
            Paths.get("pokemondata.json"),
            json.toByteArray(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING
        )

    }

    /**
     * Replaces each entry's level-up, egg, TM, tutor and HM moves with Showdown's
     * current-generation moves. A second pass then fills empty egg-move sets from the prevolution.
     * Showdown data is looked up by the entry's showdownId, falling back to its base form's id.
     * Entries with no data keep their moves, and mega and Gmax records lose all moves. Records
     * banned in generation 9 are replaced only when Showdown still lists some current move for
     * them; otherwise they stay as loaded.
     */
    fun syncMoves() {
        val showdownPokemonDataByShowdownId = showdownAggregatedPokemonDataProvider.get()
        // Keyed by the loader's own ids, so unlike the passes keyed by showdownId, no entries
        // collapse here.
        val pboPokemonByPBOId = pboPokemonDataLoader.get()
        val formToBase = getFormeTobase(pboPokemonByPBOId)
        pboPokemonByPBOId.entries.forEach { entry ->
            val pokemonData = entry.value
            val levelUpMoves = pokemonData.levelUpMoves
            val eggMoves = pokemonData.eggMoves
            val tmMoves = pokemonData.tmMovesByMachineType
            val tutorMoves = pokemonData.tutorMoves
            val hmMoves = pokemonData.hmMoves
            // Null for any entry that no entry lists in otherFormes, such as a base form or an
            // unlinked entry.
            val baseForm = formToBase[pokemonData.showdownId]
            var showdownPokemonData = showdownPokemonDataByShowdownId[pokemonData.showdownId]
            if (showdownPokemonData == null) {
                // If the base form has no Showdown record either, showdownPokemonData stays null
                // and the entry is skipped below.
                showdownPokemonData = showdownPokemonDataByShowdownId[baseForm]
            }

            // Only logs. The record found above is used unchanged.
            if (pokemonData.isEventForm && showdownPokemonData != null) {
                println("Event form data in showdown : $showdownPokemonData. Will use base $baseForm")
            }

            if (showdownPokemonData == null) {
                println("Skipping : ${pokemonData.name}")
            } else if (showdownPokemonData.megaOrGMax) {
                // Mega and Gmax records end up with empty move sets, and no base-form fallback
                // applies to them.
                levelUpMoves.clear()
                eggMoves.clear()
                tutorMoves.clear()
                tmMoves.clear()
                hmMoves.clear()
            } else if (showdownPokemonData.bannedInGen9) {
                // A banned record with no current moves is left alone, so the entry keeps the
                // moves it was loaded with.
                if (showdownPokemonData.tmMoves.isNotEmpty()
                    || showdownPokemonData.levelUpMoves.isNotEmpty()
                    || showdownPokemonData.tutorMoves.isNotEmpty()
                    || showdownPokemonData.eggMoves.isNotEmpty()
                ) {
                    println("Pokemon is banned but got new moves in gen 8 ${pokemonData.name}")

                    // Each set is cleared before refilling, so the result is exactly Showdown's
                    // data, not a union with the loaded moves.
                    levelUpMoves.clear()
                    eggMoves.clear()
                    tutorMoves.clear()
                    tmMoves.clear()
                    hmMoves.clear()
                    levelUpMoves += showdownPokemonData.levelUpMoves
                    eggMoves += showdownPokemonData.eggMoves
                    tutorMoves += showdownPokemonData.tutorMoves
                    // getTmMoves turns Showdown's TM move names into a map whose only key is
                    // GEN_9_TM. It throws when any name has no machine record at all.
                    tmMoves += getTmMoves(showdownPokemonData.tmMoves)
                    hmMoves += showdownPokemonData.hmMoves

                    // hmMoves is not part of this check, so an entry that has only HM moves still
                    // goes to the base-form fallback.
                    if (levelUpMoves.isEmpty() && eggMoves.isEmpty() && tmMoves.isEmpty() && tutorMoves.isEmpty()) {
                        if (baseForm == null) {
                            throw IllegalArgumentException("Pokemon is not banned but has no moves and his base form is missing too. ${pokemonData.name}")
                        }
                        // If showdownPokemonData was itself taken from the base form above, this
                        // reads the same empty record, and the second check throws.
                        val showdownBaseForm = showdownPokemonDataByShowdownId[baseForm]
                            ?: throw IllegalStateException("No base form $baseForm")
                        // The base's moves are added on top. Every set except hmMoves is empty at
                        // this point, because the check above required it.
                        levelUpMoves += showdownBaseForm.levelUpMoves
                        eggMoves += showdownBaseForm.eggMoves
                        tutorMoves += showdownBaseForm.tutorMoves
                        // += on the TM map puts whole entries and would replace an existing
                        // GEN_9_TM set. The map is empty here, so nothing is lost.
                        tmMoves += getTmMoves(showdownBaseForm.tmMoves)
                        hmMoves += showdownBaseForm.hmMoves
                        if (levelUpMoves.isEmpty() && eggMoves.isEmpty() && tmMoves.isEmpty() && tutorMoves.isEmpty()) {
                            throw IllegalArgumentException("Pokemon is not banned but has no moves and his base form is missing too. ${pokemonData.name}")
                        }
                    }
                }
            } else {
                // Records that are neither mega, Gmax nor banned are always replaced. They use the
                // same base-form fallback when the replacement leaves nothing but HM moves.
                levelUpMoves.clear()
                eggMoves.clear()
                tutorMoves.clear()
                tmMoves.clear()
                hmMoves.clear()
                levelUpMoves += showdownPokemonData.levelUpMoves
                eggMoves += showdownPokemonData.eggMoves
                tutorMoves += showdownPokemonData.tutorMoves
                tmMoves += getTmMoves(showdownPokemonData.tmMoves)
                hmMoves += showdownPokemonData.hmMoves
                if (levelUpMoves.isEmpty() && eggMoves.isEmpty() && tmMoves.isEmpty() && tutorMoves.isEmpty()) {
                    if (baseForm == null) {
                        throw IllegalArgumentException("Pokemon is not banned but has no moves and his base form is missing too. ${pokemonData.name}")
                    }
                    val showdownBaseForm = showdownPokemonDataByShowdownId[baseForm]
                        ?: throw IllegalStateException("No base form $baseForm")
                    levelUpMoves += showdownBaseForm.levelUpMoves
                    eggMoves += showdownBaseForm.eggMoves
                    tutorMoves += showdownBaseForm.tutorMoves
                    tmMoves += getTmMoves(showdownBaseForm.tmMoves)
                    hmMoves += showdownBaseForm.hmMoves
                    if (levelUpMoves.isEmpty() && eggMoves.isEmpty() && tmMoves.isEmpty() && tutorMoves.isEmpty()) {
                        throw IllegalArgumentException("Pokemon is not banned but has no moves and his base form is missing too. ${pokemonData.name}")
                    }
                }
            }
        }

        // Runs only after every entry's moves have been replaced, so egg moves come from
        // prevolutions that are already updated. An entry takes its prevolution's egg moves only
        // when its own egg set is empty and Showdown gives a non-blank prevo. The result depends
        // on visiting order. In a chain A→B→C where only A has egg moves, C gets them only if B is
        // visited before C, because C copies B's set as it stands at that moment.
        pboPokemonByPBOId.entries.forEach { entry ->
            val pokemonData = entry.value
            val eggMoves = pokemonData.eggMoves
            val baseForm = formToBase[pokemonData.showdownId]
            var showdownPokemonData = showdownPokemonDataByShowdownId[pokemonData.showdownId]
            if (showdownPokemonData == null) {
                // return@forEach skips only this entry, when neither it nor its base has Showdown
                // data.
                showdownPokemonData = showdownPokemonDataByShowdownId[baseForm] ?: return@forEach
            }
            val prevo = showdownPokemonData.prevo
            if (eggMoves.isEmpty() && prevo.isNotBlank()) {
                val prevolution = pboPokemonByPBOId.values.firstOrNull { it.showdownId == prevo || it.name == prevo }
                    ?: throw IllegalStateException("missing prevolution for ${pokemonData.showdownId} and prevo name $prevo")
                eggMoves += prevolution.eggMoves
            }
        }

        val gson = Gson()
        val json = gson.toJson(pboPokemonByPBOId.values.sortedBy { it.pokedexNumber }.toList())
        // Without CREATE, this write fails when pokemondata.json does not exist yet.
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING)

    }

    /**
     * Runs the same passes as syncMoves, with one difference. For records that are neither mega,
     * Gmax nor banned, it also adds transfer moves to tutorMoves right after the replacement, by
     * the same rule as addTransferMoves. This happens before the emptiness check, so an entry
     * whose only moves are transfer moves no longer falls back to its base form.
     */
    fun syncMovesTemp() {
        val showdownPokemonDataByShowdownId = showdownAggregatedPokemonDataProvider.get()
        val pboPokemonByPBOId = pboPokemonDataLoader.get()
        val formToBase = getFormeTobase(pboPokemonByPBOId)
        pboPokemonByPBOId.entries.forEach { entry ->
            val pokemonData = entry.value
            val levelUpMoves = pokemonData.levelUpMoves
            val eggMoves = pokemonData.eggMoves
            val tmMoves = pokemonData.tmMovesByMachineType
            val tutorMoves = pokemonData.tutorMoves
            val hmMoves = pokemonData.hmMoves
            val baseForm = formToBase[pokemonData.showdownId]
            var showdownPokemonData = showdownPokemonDataByShowdownId[pokemonData.showdownId]
            if (showdownPokemonData == null) {
                showdownPokemonData = showdownPokemonDataByShowdownId[baseForm]
            }

            if (pokemonData.isEventForm && showdownPokemonData != null) {
                println("Event form data in showdown : $showdownPokemonData. Will use base $baseForm")
            }

            if (showdownPokemonData == null) {
                println("Skipping : ${pokemonData.name}")
            } else if (showdownPokemonData.megaOrGMax) {
                levelUpMoves.clear()
                eggMoves.clear()
                tutorMoves.clear()
                tmMoves.clear()
                hmMoves.clear()
            } else if (showdownPokemonData.bannedInGen9) {
                if (showdownPokemonData.tmMoves.isNotEmpty()
                    || showdownPokemonData.levelUpMoves.isNotEmpty()
                    || showdownPokemonData.tutorMoves.isNotEmpty()
                    || showdownPokemonData.eggMoves.isNotEmpty()
                ) {
                    println("Pokemon is banned but got new moves in gen 8 ${pokemonData.name}")

                    levelUpMoves.clear()
                    eggMoves.clear()
                    tutorMoves.clear()
                    tmMoves.clear()
                    hmMoves.clear()
                    levelUpMoves += showdownPokemonData.levelUpMoves
                    eggMoves += showdownPokemonData.eggMoves
                    tutorMoves += showdownPokemonData.tutorMoves
                    tmMoves += getTmMoves(showdownPokemonData.tmMoves)
                    hmMoves += showdownPokemonData.hmMoves

                    if (levelUpMoves.isEmpty() && eggMoves.isEmpty() && tmMoves.isEmpty() && tutorMoves.isEmpty()) {
                        if (baseForm == null) {
                            throw IllegalArgumentException("Pokemon is not banned but has no moves and his base form is missing too. ${pokemonData.name}")
                        }
                        val showdownBaseForm = showdownPokemonDataByShowdownId[baseForm]
                            ?: throw IllegalStateException("No base form $baseForm")
                        levelUpMoves += showdownBaseForm.levelUpMoves
                        eggMoves += showdownBaseForm.eggMoves
                        tutorMoves += showdownBaseForm.tutorMoves
                        tmMoves += getTmMoves(showdownBaseForm.tmMoves)
                        hmMoves += showdownBaseForm.hmMoves
                        if (levelUpMoves.isEmpty() && eggMoves.isEmpty() && tmMoves.isEmpty() && tutorMoves.isEmpty()) {
                            throw IllegalArgumentException("Pokemon is not banned but has no moves and his base form is missing too. ${pokemonData.name}")
                        }
                    }
                }
            } else {
                levelUpMoves.clear()
                eggMoves.clear()
                tutorMoves.clear()
                tmMoves.clear()
                hmMoves.clear()
                levelUpMoves += showdownPokemonData.levelUpMoves
                eggMoves += showdownPokemonData.eggMoves
                tutorMoves += showdownPokemonData.tutorMoves
                tmMoves += getTmMoves(showdownPokemonData.tmMoves)
                hmMoves += showdownPokemonData.hmMoves

                // Transfer moves are Showdown's current tutor moves plus earlier generations'
                // tutor, TM, level-up and other transfer moves. Event moves are not counted.
                val transferMoves = mutableSetOf<String>()
                transferMoves += showdownPokemonData.tutorMoves
                showdownPokemonData.tutorAndTmMovesByGenBeforeCurrentGen.forEach { (_, moves) ->
                    transferMoves += moves.tutorMoves
                    transferMoves += moves.tmMoves
                    transferMoves += moves.levelUpMoves.values.flatten()
                    transferMoves += moves.otherTransferMoves
                }
                val illegalMoves = getGen9BannedMoves()
                // tutorMoves already holds Showdown's current tutor moves at this point, so only
                // transfer moves found in none of the four sets and not banned are new.
                // getGen9BannedMoves above reads the CSV again for each entry that reaches this
                // branch.
                val newMovesToAdd = (transferMoves - tutorMoves - eggMoves -
                        tmMoves.values.flatten().toSet().toSet() -
                        levelUpMoves.values.flatten().toSet() - illegalMoves)
                tutorMoves += newMovesToAdd
                if (levelUpMoves.isEmpty() && eggMoves.isEmpty() && tmMoves.isEmpty() && tutorMoves.isEmpty()) {
                    // lateinit allows the assignment inside one branch. The other branch throws,
                    // so the variable is set before every use.
                    lateinit var showdownBaseForm: ShowdownPokemonAggregatedData
                    if (baseForm == null) {
                        throw IllegalArgumentException("Pokemon is not banned but has no moves and his base form is missing too. ${pokemonData.name}")
                    } else {
                        // run passes baseForm as this. A missing Showdown record for it throws
                        // IllegalStateException.
                        showdownBaseForm = baseForm.run { showdownPokemonDataByShowdownId[this] }
                            ?: throw IllegalStateException("No base form $baseForm")
                    }
                    levelUpMoves += showdownBaseForm.levelUpMoves
                    eggMoves += showdownBaseForm.eggMoves
                    tutorMoves += showdownBaseForm.tutorMoves
                    tmMoves += getTmMoves(showdownBaseForm.tmMoves)
                    hmMoves += showdownBaseForm.hmMoves
                    if (levelUpMoves.isEmpty() && eggMoves.isEmpty() && tmMoves.isEmpty() && tutorMoves.isEmpty()) {
                        throw IllegalArgumentException("Pokemon is not banned but has no moves and his base form is missing too. ${pokemonData.name}")
                    }
                }
            }
        }

        // The same egg-move pass from prevolutions as in syncMoves, with the same dependence on
        // visiting order.
        pboPokemonByPBOId.entries.forEach { entry ->
            val pokemonData = entry.value
            val eggMoves = pokemonData.eggMoves
            val baseForm = formToBase[pokemonData.showdownId]
            var showdownPokemonData = showdownPokemonDataByShowdownId[pokemonData.showdownId]
            if (showdownPokemonData == null) {
                showdownPokemonData = showdownPokemonDataByShowdownId[baseForm] ?: return@forEach
            }
            val prevo = showdownPokemonData.prevo
            if (eggMoves.isEmpty() && prevo.isNotBlank()) {
                val prevolution = pboPokemonByPBOId.values.firstOrNull { it.showdownId == prevo || it.name == prevo }
                    ?: throw IllegalStateException("missing prevolution for ${pokemonData.showdownId} and prevo name $prevo")
                eggMoves += prevolution.eggMoves
            }
        }

        val gson = Gson()
        val json = gson.toJson(pboPokemonByPBOId.values.sortedBy { it.pokedexNumber }.toList())
        // Unlike syncMoves, this write includes CREATE, so a missing file is created.
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)

    }

    /**
     * Follows the branch structure of syncMoves but rebuilds only the TM map from Showdown.
     * Level-up, egg, tutor and HM sets keep their loaded values, except that mega and Gmax records
     * still lose every move. The egg-move pass from prevolutions runs afterwards, as in syncMoves.
     */
    fun syncLeechLifeMoves() {
        val showdownPokemonDataByShowdownId = showdownAggregatedPokemonDataProvider.get()
        val pboPokemonByPBOId = pboPokemonDataLoader.get()
        val formToBase = getFormeTobase(pboPokemonByPBOId)
        pboPokemonByPBOId.entries.forEach { entry ->
            val pokemonData = entry.value
            val levelUpMoves = pokemonData.levelUpMoves
            val eggMoves = pokemonData.eggMoves
            val tmMoves = pokemonData.tmMovesByMachineType
            val tutorMoves = pokemonData.tutorMoves
            val hmMoves = pokemonData.hmMoves
            val baseForm = formToBase[pokemonData.showdownId]
            var showdownPokemonData = showdownPokemonDataByShowdownId[pokemonData.showdownId]
            if (showdownPokemonData == null) {
                showdownPokemonData = showdownPokemonDataByShowdownId[baseForm]
            }

            if (pokemonData.isEventForm && showdownPokemonData != null) {
                println("Event form data in showdown : $showdownPokemonData. Will use base $baseForm")
            }

            if (showdownPokemonData == null) {
                println("Skipping : ${pokemonData.name}")
            } else if (showdownPokemonData.megaOrGMax) {
                levelUpMoves.clear()
                eggMoves.clear()
                tutorMoves.clear()
                tmMoves.clear()
                hmMoves.clear()
            } else if (showdownPokemonData.bannedInGen9) {
                if (showdownPokemonData.tmMoves.isNotEmpty()
                    || showdownPokemonData.levelUpMoves.isNotEmpty()
                    || showdownPokemonData.tutorMoves.isNotEmpty()
                    || showdownPokemonData.eggMoves.isNotEmpty()
                ) {
                    println("Pokemon is banned but got new moves in gen 8 ${pokemonData.name}")
                    // Only the TM map is cleared and refilled here, and only when Showdown lists
                    // some current move for the banned record.
                    tmMoves.clear()
                    tmMoves += getTmMoves(showdownPokemonData.tmMoves)


                    // The other sets were not cleared, so this fallback fires only when the entry
                    // was loaded with no level-up, egg or tutor moves and Showdown gives it no
                    // generation 9 TM.
                    if (levelUpMoves.isEmpty() && eggMoves.isEmpty() && tmMoves.isEmpty() && tutorMoves.isEmpty()) {
                        if (baseForm == null) {
                            throw IllegalArgumentException("Pokemon is not banned but has no moves and his base form is missing too. ${pokemonData.name}")
                        }
                        val showdownBaseForm = showdownPokemonDataByShowdownId[baseForm]
                            ?: throw IllegalStateException("No base form $baseForm")
                        // Only the base's TMs are added. Its other moves are not copied in this
                        // pass.
                        tmMoves += getTmMoves(showdownBaseForm.tmMoves)
                        if (levelUpMoves.isEmpty() && eggMoves.isEmpty() && tmMoves.isEmpty() && tutorMoves.isEmpty()) {
                            throw IllegalArgumentException("Pokemon is not banned but has no moves and his base form is missing too. ${pokemonData.name}")
                        }
                    }
                }
            } else {
                // Non-banned, non-mega records always get their TM map rebuilt. Their other move
                // sets are left as loaded.
                tmMoves.clear()
                tmMoves += getTmMoves(showdownPokemonData.tmMoves)
                if (levelUpMoves.isEmpty() && eggMoves.isEmpty() && tmMoves.isEmpty() && tutorMoves.isEmpty()) {
                    if (baseForm == null) {
                        throw IllegalArgumentException("Pokemon is not banned but has no moves and his base form is missing too. ${pokemonData.name}")
                    }
                    val showdownBaseForm = showdownPokemonDataByShowdownId[baseForm]
                        ?: throw IllegalStateException("No base form $baseForm")
                    tmMoves += getTmMoves(showdownBaseForm.tmMoves)
                    if (levelUpMoves.isEmpty() && eggMoves.isEmpty() && tmMoves.isEmpty() && tutorMoves.isEmpty()) {
                        throw IllegalArgumentException("Pokemon is not banned but has no moves and his base form is missing too. ${pokemonData.name}")
                    }
                }
            }
        }

        pboPokemonByPBOId.entries.forEach { entry ->
            val pokemonData = entry.value
            val eggMoves = pokemonData.eggMoves
            val baseForm = formToBase[pokemonData.showdownId]
            var showdownPokemonData = showdownPokemonDataByShowdownId[pokemonData.showdownId]
            if (showdownPokemonData == null) {
                showdownPokemonData = showdownPokemonDataByShowdownId[baseForm] ?: return@forEach
            }
            val prevo = showdownPokemonData.prevo
            if (eggMoves.isEmpty() && prevo.isNotBlank()) {
                val prevolution = pboPokemonByPBOId.values.firstOrNull { it.showdownId == prevo || it.name == prevo }
                    ?: throw IllegalStateException("missing prevolution for ${pokemonData.showdownId} and prevo name $prevo")
                eggMoves += prevolution.eggMoves
            }
        }

        val gson = Gson()
        val json = gson.toJson(pboPokemonByPBOId.values.sortedBy { it.pokedexNumber }.toList())
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING)

    }

    /**
     * Looks up each move name's machine records and collects the names under GEN_9_TM, the only
     * key the result can have. A move that has machine records, but none of type GEN_9_TM, is
     * dropped without notice. A move with no record at all throws IllegalStateException. Example:
     * {A, B}, where A has a GEN_9_TM record and B only has records of other types, gives
     * {GEN_9_TM: {A}}. An empty input gives an empty map.
     */
    private fun getTmMoves(tmMoves: Set<String>): Map<MachineType, Set<String>> {
        val toReturn = hashMapOf<MachineType, MutableSet<String>>()
        tmMoves.forEach { moveName ->
            machineDataByMoveName[moveName]?.filter { it.machineType == MachineType.GEN_9_TM }?.forEach { gen9Machine ->
                toReturn.computeIfAbsent(gen9Machine.machineType) { hashSetOf() }.add(gen9Machine.moveName)
            } ?: throw IllegalStateException("No machine with name $moveName")
        }
        // toMap returns a new read-only map. The sets inside it are the HashSets built here.
        return toReturn.toMap()
    }

    /**
     * Inverts otherFormes: each listed forme id maps to the showdownId of the entry that lists it.
     * If two entries list the same forme, the one visited later overwrites the earlier one.
     * Example: an entry "abc" with otherFormes ["abcx", "abcy"] yields {abcx: abc, abcy: abc}, and
     * the base "abc" itself gets no key.
     */
    private fun getFormeTobase(pboData: Map<Int, PokemonData>): HashMap<String, String> {
        val toReturn = hashMapOf<String, String>()
        pboData.entries.forEach {
            val data = it.value
            data.otherFormes.forEach { forme ->
                toReturn[forme] = data.showdownId
            }
        }
        return toReturn
    }

    /**
     * Removes the entry stored under a null key from each stats map and keeps every other stat,
     * then writes the file.
     */
    fun removeCurrHp() {
        val pboPokemonByPBOId = pboPokemonDataLoader.get()
        pboPokemonByPBOId.entries.forEach {
            it.value.stats.remove(null)
        }
        val toAdd = pboPokemonByPBOId.values.sortedBy { it.pokedexNumber }.toList()
        val gson = Gson()
        val json = gson.toJson(toAdd)
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING)
    }

    /**
     * Rebuilds every TM map through getTmMoves. TM moves of every machine type are regrouped under
     * GEN_9_TM, and moves without a GEN_9_TM record disappear. Entries are keyed by name, so when
     * several entries share a name only the last is kept and written. A TM move with no machine
     * record at all throws before the file is written.
     */
    fun fixGen9TMsForAllPokemons() {
        val pboPokemonByShowdownId = pboPokemonDataLoader.get().values.associateBy { it.name }
        pboPokemonByShowdownId.values.forEach { pboPokemon ->
            val tmMoves = pboPokemon.tmMovesByMachineType.values.flatten()
            val movesToGen9Moves = getTmMoves(tmMoves.toSet())
            pboPokemon.tmMovesByMachineType.clear()
            // += copies getTmMoves' entries into the map that was just cleared.
            pboPokemon.tmMovesByMachineType += movesToGen9Moves
        }
        val toAdd = pboPokemonByShowdownId.values.sortedBy { it.pokedexNumber }.toList()

        val gson = Gson()
        val json = gson.toJson(toAdd)
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING)

    }

    /**
     * Adds Hidden Power to every entry's GEN_9_TM set, creating the set when missing. A set
     * ignores a second add, so running this again changes nothing. Entries are keyed by name, so
     * entries sharing a name collapse to the last one.
     */
    fun addHiddenPower() {
        val pboPokemonByShowdownId = pboPokemonDataLoader.get().values.associateBy { it.name }
        pboPokemonByShowdownId.values.forEach { pokemon ->
            pokemon.tmMovesByMachineType
                .computeIfAbsent(MachineType.GEN_9_TM) { mutableSetOf() }
                .add("Hidden Power")
        }
        val toAdd = pboPokemonByShowdownId.values.sortedBy { it.pokedexNumber }.toList()

        val gson = Gson()
        val json = gson.toJson(toAdd)
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING)
    }

    /**
     * Removes Hidden Power from the GEN_9_TM set of entries whose nintendoPokedexNumber lies
     * between 810 and 905 inclusive. The ?. skips entries that have no GEN_9_TM set.
     */
    fun removeHiddenPowerFromGen8Pokemon() {
        val pboPokemonByShowdownId = pboPokemonDataLoader.get().values.associateBy { it.name }
        pboPokemonByShowdownId.values.forEach { pokemon ->
            if (pokemon.nintendoPokedexNumber in 810..905) {
                pokemon.tmMovesByMachineType[MachineType.GEN_9_TM]?.remove("Hidden Power")
            }
        }
        val toAdd = pboPokemonByShowdownId.values.sortedBy { it.pokedexNumber }.toList()

        val gson = Gson()
        val json = gson.toJson(toAdd)
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
    }

    /**
     * Removes Hail from every entry's illegalMoves. Entries that do not list it are unchanged.
     */
    fun removeHail() {
        val pboPokemonByShowdownId = pboPokemonDataLoader.get().values.associateBy { it.name }
        pboPokemonByShowdownId.values.forEach { pokemon ->
            pokemon.illegalMoves.remove("Hail")
        }
        val toAdd = pboPokemonByShowdownId.values.sortedBy { it.pokedexNumber }.toList()

        val gson = Gson()
        val json = gson.toJson(toAdd)
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
    }

    /**
     * Drops the level-0 key from every level-up map and logs each entry that had one. Moves at
     * other levels stay.
     */
    fun removeLevel0Moves() {
        val pboPokemonByShowdownId = pboPokemonDataLoader.get().values.associateBy { it.name }
        pboPokemonByShowdownId.values.forEach { pokemon ->
            if (pokemon.levelUpMoves[0] != null) {
                println("${pokemon.name} has level 0 moves")
                pokemon.levelUpMoves.remove(0)
            }
        }
        val toAdd = pboPokemonByShowdownId.values.sortedBy { it.pokedexNumber }.toList()

        val gson = Gson()
        val json = gson.toJson(toAdd)
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING)
    }

    /**
     * Prints one comma-separated line, the name followed by the level-0 moves, for every entry
     * that has level-0 moves and a pokedexNumber above 1247. It writes no file.
     */
    fun createEvoMovesMap() {
        val pboPokemonByShowdownId = pboPokemonDataLoader.get().values.associateBy { it.name }
        pboPokemonByShowdownId.values.forEach { pokemon ->
            if (pokemon.levelUpMoves[0] != null && pokemon.pokedexNumber > 1247) {
                if (pokemon.levelUpMoves[0] != null) {
                    // The !! holds because the enclosing checks already found the key 0.
                    println("${pokemon.name},${pokemon.levelUpMoves[0]!!.toCSVStyle()}")
                }
            }
        }
    }

    /**
     * Adds the base form's moves to selected non-mega, non-regional forms. Because it adds rather
     * than replaces, running it again has no further effect on sets, and map entries are merged
     * per key into the form's own sets.
     */
    fun syncAllFormMoves() {
        // Keyed by showdownId. Forme ids that match no loaded entry are skipped inside the loop by
        // return@forEach, which moves on to the next forme.
        val newPokemonDataList: MutableMap<String, PokemonData> = pboPokemonDataLoader.get().values.associateBy { it.showdownId }.toMutableMap()
        newPokemonDataList.entries.forEach { (_, baseForm) ->
            if(baseForm.otherFormes.isNotEmpty()) {
                baseForm.otherFormes.forEach {
                    val otherForm = newPokemonDataList[it] ?: return@forEach

                    if(otherForm.isMegaOrGmax) {
                        // skip mega and gmax
                        return@forEach
                    }

                    // The substring checks are case-sensitive and run before the name list, so an
                    // Alola or Galar variant of a listed name is skipped too.
                    if (otherForm.name.contains("-Alola")
                        || otherForm.name.contains("-Galar")
                    ) {
                        return@forEach
                    }

                    // Only forms whose name contains one of these substrings, or event forms,
                    // receive the base's moves. Every other form keeps only its own moves.
                    if (otherForm.name.contains("Shaymin")
                        || otherForm.name.contains("Vivillon")
                        || otherForm.name.contains("Hoopa")
                        || otherForm.name.contains("Keldeo")
                        || otherForm.name.contains("Rotom")
                        || otherForm.name.contains("Polteageist")
                        || otherForm.isEventForm
                    ) {
                        println("Updating for ${otherForm.name}")

                        otherForm.evoMoves += baseForm.evoMoves
                        otherForm.tutorMoves += baseForm.tutorMoves
                        otherForm.hmMoves += baseForm.hmMoves
                        otherForm.eggMoves += baseForm.eggMoves
                        // The base's TM moves are merged into the form's own set for each machine
                        // type.
                        baseForm.tmMovesByMachineType.forEach { tm ->
                            otherForm.tmMovesByMachineType.computeIfAbsent(tm.key) { hashSetOf() } += tm.value
                        }
                        // illegalMoves is merged too, so the form ends up listing every move its
                        // base lists as illegal, even one that the form's own sets contain.
                        otherForm.illegalMoves += baseForm.illegalMoves

                        baseForm.levelUpMoves.forEach { move ->
                            otherForm.levelUpMoves.computeIfAbsent(move.key) { hashSetOf() } += move.value
                        }
                    }
                }
            }
        }

        val toAdd = newPokemonDataList.values.sortedBy { it.pokedexNumber }.toList()

        val gson = Gson()
        val json = gson.toJson(toAdd)
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
    }

    /**
     * Returns a single element unquoted. Otherwise it joins with joinToString's default ", "
     * separator inside double quotes, so the list stays one CSV field. Example: {A} gives A, {A,
     * B} gives "A, B", and an empty set gives an empty pair of quotes.
     */
    private fun Set<String>.toCSVStyle(): String {
        if(this.size == 1) {
            return this.first()
        }
        return "\"${joinToString()}\""
    }

    /**
     * Replaces the evoMoves of each entry named in pokedex/evo_moves.csv with the comma-separated
     * list in its Evo Moves column. Pokémon are looked up by name and moves by move name, so both
     * need exact, case-sensitive matches. Each name is checked as it is reached, and any unknown
     * name throws, which stops the pass before the file is written.
     */
    fun syncEvoMoves() {
        val pboPokemonByName = pboPokemonDataLoader.get().values.associateBy { it.name }
        val moveData = moveDataProvider.get().values.associateBy { it.name }
        loadCSVWithHeaders("pokedex/evo_moves.csv") {
            val pokemonName = it["Name"]
            // Example: the cell " A, B " becomes [A, B]. The whole cell is trimmed, split on
            // commas, and each part trimmed.
            val moveList = it["Evo Moves"].trim().split(",").map { it.trim() }

            if(!pboPokemonByName.containsKey(pokemonName)) {
                throw IllegalStateException("Pokemon missing $pokemonName")
            }

            val data = pboPokemonByName[pokemonName]!!
            // Cleared before adding, so a row replaces the list instead of extending it. Entries
            // absent from the CSV keep their evoMoves.
            data.evoMoves.clear()
            moveList.forEach { move ->
                if(!moveData.containsKey(move)) {
                    throw IllegalStateException("$move is missing")
                }
                data.addEvoMove(move)
            }
        }

        val gson = Gson()
        // Unlike the other passes, this writes the entries in map order without sorting by
        // pokedexNumber, and without CREATE.
        val json = gson.toJson(pboPokemonByName.values)
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING)
    }

    /**
     * Copies a base entry's evoMoves onto each listed forme that is an event form, replacing the
     * forme's own list. Formes that are not event forms are left alone, and bases with no evoMoves
     * are skipped entirely.
     */
    fun syncEvoMovesForForm() {
        val pboPokemonByShowdownId = pboPokemonDataLoader.get().values.associateBy { it.showdownId }
        pboPokemonByShowdownId.entries.forEach { (_, data) ->
            val otherFormes = data.otherFormes
            if (otherFormes.isNotEmpty() && data.evoMoves.isNotEmpty()) {
                data.otherFormes.forEach { otherForme ->
                    if (pboPokemonByShowdownId[otherForme] == null) {
                        // Formes that are listed but not loaded are only logged.
                        println("Skipping $otherForme")
                        return@forEach
                    }

                    if (pboPokemonByShowdownId[otherForme]!!.isEventForm) {
                        println("Updating $otherForme")
                        pboPokemonByShowdownId[otherForme]?.evoMoves?.clear()
                        pboPokemonByShowdownId[otherForme]?.evoMoves?.addAll(data.evoMoves)
                    }
                }
            }
        }

        val toAdd = pboPokemonByShowdownId.values.sortedBy { it.pokedexNumber }.toList()

        val gson = Gson()
        val json = gson.toJson(toAdd)
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)

    }

    /**
     * Merges the older data set, loaded through PBOPokemonDataLoaderTemporary, into the current
     * one. Entries missing from the current data are added as they are. For entries present in
     * both whose otherFormes differ, the old formes are added to the current ones. No other field
     * of an existing entry changes.
     */
    fun updateMissingFormsFromGen8DexFromMasterBranchForHoennUpgrade() {
        val oldPBOPokemondata = PBOPokemonDataLoaderTemporary(Gson()).get().values.associateBy { it.showdownId }
        val newPokemonDataList: MutableMap<String, PokemonData> = pboPokemonDataLoader.get().values.associateBy { it.showdownId }.toMutableMap()
        oldPBOPokemondata.entries.forEach { (shodownId, oldData) ->
            val gen9Data = newPokemonDataList[shodownId]
            if (gen9Data == null) {
                newPokemonDataList[shodownId] = oldData
            } else if (gen9Data.otherFormes != oldData.otherFormes){
                gen9Data.otherFormes += oldData.otherFormes
                println("Updated $shodownId")
            }
        }

        val toAdd = newPokemonDataList.values.sortedBy { it.pokedexNumber }.toList()

        val gson = Gson()
        val json = gson.toJson(toAdd)
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING)
    }
    
    /**
     * Adds only the entries that the older data set has and the current one lacks. Existing
     * entries are not touched.
     */
    fun syncEventForms() {
        val oldPBOPokemondata = PBOPokemonDataLoaderTemporary(Gson()).get().values.associateBy { it.showdownId }
        val newPokemonDataList: MutableMap<String, PokemonData> = pboPokemonDataLoader.get().values.associateBy { it.showdownId }.toMutableMap()
        oldPBOPokemondata.entries.forEach { (shodownId, oldData) ->
            val gen9Data = newPokemonDataList[shodownId]

            if (gen9Data == null) {
                newPokemonDataList[shodownId] = oldData
                println("Missing $shodownId")
            }
        }

        val toAdd = newPokemonDataList.values.sortedBy { it.pokedexNumber }.toList()

        val gson = Gson()
        val json = gson.toJson(toAdd)
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING)
    }
    
    /**
     * For each event form, copies abilities, evoMoves, tutorMoves and the TM map from the first
     * entry whose otherFormes contains its showdownId. It then adds old entries missing from the
     * current data. first() throws NoSuchElementException when no entry lists the event form.
     */
    fun syncEventFormMovesAndABilities() {
        val oldPBOPokemondata = PBOPokemonDataLoaderTemporary(Gson()).get().values.associateBy { it.showdownId }
        val newPokemonDataList: MutableMap<String, PokemonData> = pboPokemonDataLoader.get().values.associateBy { it.showdownId }.toMutableMap()

        newPokemonDataList.entries.toList().forEach { (shodownId, data) ->
            if (data.isEventForm) {
                // The outer loop walks a copy of the entries, so entries added later in this
                // method are not visited by it.
                val baseForm = newPokemonDataList.values.first { it.otherFormes.contains(shodownId) }
                data.ability1 = baseForm.ability1
                data.ability2 = baseForm.ability2
                data.hiddenAbility = baseForm.hiddenAbility
                data.evoMoves.clear()
                data.evoMoves += baseForm.evoMoves
                data.tutorMoves.clear()
                data.tutorMoves += baseForm.tutorMoves
                data.tmMovesByMachineType.clear()
                // += puts the base's set objects into the form's map, so the two share TM sets for
                // the rest of this run.
                data.tmMovesByMachineType += baseForm.tmMovesByMachineType

                // This lambda's shodownId shadows the event form's id. Level-up, egg and HM moves
                // are copied only inside the check below. An event form therefore gets them only
                // if some old entry is still missing when it is processed. Once the first event
                // form has added all missing entries, later event forms skip this copy.
                oldPBOPokemondata.entries.forEach { (shodownId, oldData) ->
                    val gen9Data = newPokemonDataList[shodownId]
                    data.evoMoves.clear()
                    data.evoMoves += baseForm.evoMoves

                    if (gen9Data == null) {
                        // This puts into newPokemonDataList; the outer loop walks a copy of its
                        // entries.
                        newPokemonDataList[shodownId] = oldData
                        data.tmMovesByMachineType.clear()
                        data.tmMovesByMachineType += baseForm.tmMovesByMachineType
                        println("Missing $shodownId")

                        data.levelUpMoves.clear()
                        data.levelUpMoves += baseForm.levelUpMoves
                        data.eggMoves.clear()
                        data.eggMoves += baseForm.eggMoves
                        data.hmMoves.clear()
                        data.hmMoves += baseForm.hmMoves
                    }
                }

                // The file is rewritten once per event form, inside the loop. With no event forms,
                // nothing is written.
                val toAdd = newPokemonDataList.values.sortedBy { it.pokedexNumber }.toList()

                val gson = Gson()
                val json = gson.toJson(toAdd)
                Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING)
            }
        }
    }

    /**
     * Reads pokedex/showdown/stats.json as a map from showdownId to StatPokemon. For each loaded
     * entry with a record, it merges the stats from getBaseStats into the entry's stats when they
     * differ. putAll adds or overwrites keys but keeps any key the new map lacks.
     */
    fun updateStatsFromStatsFile() {
        val gson = Gson()
        // TypeToken carries the generic Map type past erasure, so Gson builds StatPokemon values
        // instead of plain maps.
        val type = object : TypeToken<Map<String, StatPokemon>>() {}.type
        val pokedex = gson.fromJson<Map<String, StatPokemon>>(getResourceAsStream("pokedex/showdown/stats.json").reader(), type)

        val newPokemonDataList: MutableMap<String, PokemonData> = pboPokemonDataLoader.get().values.associateBy { it.showdownId }.toMutableMap()

        newPokemonDataList.entries.forEach { (showdownId, data) ->

                val statPokemon = pokedex[showdownId]

                if(statPokemon == null) {
                    // Entries without a record keep their stats and are only logged.
                    println("Missing $showdownId")
                } else {
                    // The comparison works only if getBaseStats returns the same map type that stats
                    // holds.
                    val baseStats = getBaseStats(statPokemon.baseStats)
                    if(data.stats != baseStats) {
                        println("Changed for $showdownId")
                        data.stats.putAll(baseStats)
                    }
                }
        }

        val toAdd = newPokemonDataList.values.sortedBy { it.pokedexNumber }.toList()

        val json = gson.toJson(toAdd)
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
    }

    /**
     * Mirrors one record of stats.json, and only baseStats is read in this file. Gson fills it by
     * reflection, so a key missing from the JSON leaves its field null or zero even where the
     * Kotlin type is non-null.
     */
    data class StatPokemon(
        val num: Int,
        val name: String,
        val types: List<String>,
        val genderRatio: Map<String, Double>,
        val baseStats: Map<String, Int>,
        val abilities: Map<String, String>,
        val heightm: Double,
        val weightkg: Double,
        val color: String,
        val evos: List<String>?,
        val prevo: String?,
        val evoLevel: Int?,
        val eggGroups: List<String>
    )


}
