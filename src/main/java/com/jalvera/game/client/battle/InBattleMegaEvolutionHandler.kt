/*
 * Tracks mega evolution for one battle. A Pokemon may mega evolve only if its database id is in
 * the list given at construction and no mega evolution has happened yet. megaEvolvePokemon marks
 * the battle as used, looks up data for the message's pokedex number and applies it to the battler
 * with the message's ability.
 */
package com.jalvera.game.client.battle

import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils

class InBattleMegaEvolutionHandler(private val possibleMegaEvolution: List<NetworkProtocol.NetworkMessage.PossibleMegaEvolution>) {

    private var hasMegaEvolutionHappenedThisBattle = false

    fun isMegaEvolutionPossible(pokemonDatabaseId: Long): Boolean {
        return if(!hasMegaEvolutionHappenedThisBattle) {
            possibleMegaEvolution.any {
                it.databaseId == pokemonDatabaseId
            }
        } else false
    }

    fun megaEvolvePokemon(
        message: NetworkProtocol.NetworkMessage.MegaEvolutionRequestResponseMessage,
        defaultPlayerBattler: FormChangingUIBattler
    ) {
        hasMegaEvolutionHappenedThisBattle = true
        val megaEvolutionData = PokemonUIUtils.getData(message.pokedexNum)
        defaultPlayerBattler.megaEvolve(message.ability,
            megaEvolutionData.pokedexNumber,
            megaEvolutionData.name,
            megaEvolutionData.stats
        )
    }
}
