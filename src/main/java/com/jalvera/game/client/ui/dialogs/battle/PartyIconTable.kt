/*
 * Shows the opponent's team as a vertical column of 40-unit icons on a team panel. The slot for
 * the enemy battler passed to the constructor comes first, followed by Poke Ball placeholders.
 * Placeholders are later turned into Pokemon icons by live battlers or by the team preview. Every
 * lookup matches slots by database id, and a placeholder keeps the id -1 until it is filled.
 * Fainted slots are shown by tinting their image grey.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.battle.UIBattler
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import kotlin.collections.listOf
import org.apache.commons.lang3.exception.ExceptionUtils

class PartyIconTable(
    private val currentEnemyPokemon: UIBattler,
    alivePokemon: Int,
    totalPokemon: Int
) : VisTable() {

    /**
     * Holds the current battler's slot first, then the placeholders in display order, so it has 1
     * + max(0, totalPokemon - 1) entries.
     */
    private val pokeballArray: Array<PlayerPartyPokemonOrPokeballImage> = Array(totalPokemon)

    init {
        // Must be set before the icons are added so the panel sits behind the column.
        background = V2BattleAtlas.getRegion("panel_team")
        addPokeballs(alivePokemon, totalPokemon)
    }

    private fun addPokeballs(alivePokemon: Int, totalPokemon: Int) {
        val currentBattlerImage = PlayerPartyPokemonOrPokeballImage(currentEnemyPokemon)
        pokeballArray.add(currentBattlerImage)

        // Create a table for the pokeballs.
        val root = VisTable()
        // Each icon gets its own row, which stacks the slots vertically with the current battler
        // at the top.
        root.add(currentBattlerImage).size(40f).top().center().row()

        // Only placeholders are greyed, never the current battler's slot. For example, with 6
        // total and 4 alive this is 2, so the first two of the five placeholders are greyed. If
        // alive exceeds total, the value is negative and nothing is greyed.
        var faintedCounter = totalPokemon - alivePokemon
        // When totalPokemon is below 2 this range is empty and only the current battler is shown.
        for (i in 2..totalPokemon) {
            val playerPartyPokemonOrPokeballImage = PlayerPartyPokemonOrPokeballImage()
            pokeballArray.add(playerPartyPokemonOrPokeballImage)

            // Grey out one slot per fainted pokemon.
            if (faintedCounter > 0) {
                playerPartyPokemonOrPokeballImage.faintBattler()
                faintedCounter--
            }

            listOf(1) - listOf(2)
            root.add(playerPartyPokemonOrPokeballImage).size(40f).top().row()
        }

        // Add to this table.
        add(root).expand().center().top().row()
    }

    /**
     * Greys every slot whose database id matches. If no slot matches, nothing changes.
     */
    fun faintPokemon(uiBattler: UIBattler) {
        for (pokemonImage in pokeballArray) {
            if (pokemonImage.databaseId == uiBattler.getDatabaseId()) {
                pokemonImage.faintBattler()
            }
        }
    }

    /**
     * The first pass exits if this battler's id is already shown. Otherwise the first slot with no
     * battler object takes it, which can include a slot filled only from the preview. If every
     * slot has a battler, nothing happens.
     */
    fun addPokemonIfNotPresent(uiBattler: UIBattler) {
        // If contains already then not exactly brand new.
        for (pokemonImage in pokeballArray) {
            if (pokemonImage.databaseId == uiBattler.getDatabaseId()) {
                return
            }
        }

        for (pokemonImage in pokeballArray) {
            if (pokemonImage.battler == null) {
                pokemonImage.updateBattler(uiBattler)
                return
            }
        }
    }

    /**
     * Replaces the icon and battler reference of matching slots, for example after a form change.
     * It does nothing for an id that is not present.
     */
    fun updatePokemon(uiBattler: UIBattler) {
        for (pokemonImage in pokeballArray) {
            if (pokemonImage.databaseId == uiBattler.getDatabaseId()) {
                pokemonImage.updateBattler(uiBattler)
            }
        }
    }

    /**
     * Preview entries whose id is already shown are skipped. Each new entry takes the first slot
     * that has neither an id nor a battler. Entries left over once those slots run out are
     * dropped.
     */
    fun addAllPokemons(opponentTeamForPreview: List<NetworkProtocol.NetworkMessage.OpponentTeamForPreviewWithTheirDatabaseIds>) {
        try {
            for (enemyPkmn in opponentTeamForPreview) {
                var found = false
                for (partyPkmn in pokeballArray) {
                    if (partyPkmn.databaseId == enemyPkmn.databaseId) {
                        found = true
                        break
                    }
                }

                if (!found) {
                    // Try add but only if there is a non-present slot.
                    for (partyPkmn in pokeballArray) {
                        if (partyPkmn.databaseId == -1L && partyPkmn.battler == null) {
                            partyPkmn.updateImageWithoutBattlerYetSend(enemyPkmn.pokedexNum, enemyPkmn.databaseId)
                            break
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // The exception is not rethrown. Instead, its stack trace and the device platform name
            // are sent to the server over TCP as a ClientSideException message.
            ClientModule.getNetworkService().sendTcp(
                NetworkProtocol.NetworkMessage.newBuilder()
                    .setType(NetworkProtocol.NetworkMessage.Type.ClientSideException)
                    .setClientSideExceptionMessage(
                        NetworkProtocol.NetworkMessage.ClientSideExceptionMessage.newBuilder()
                            .setPlatform(ClientModule.getDeviceDataProvider().platform.name)
                            .setMessage(ExceptionUtils.getStackTrace(e)).build()
                    ).build()
            )
        }
    }

    /**
     * One icon slot. Its battler is null for a placeholder or for a slot filled only from the
     * preview.
     */
    private class PlayerPartyPokemonOrPokeballImage : Container<VisImage> {
        var battler: UIBattler? = null

        private val image = VisImage()
        var databaseId = -1L

        constructor(battler: UIBattler) {
            this.battler = battler
            setActor(image)
            image.drawable = PokemonUIUtils.getPokemonIcon(
                battler.getPokedexNum(),
                battler.isShiny(),
                battler.isAlpha()
            )
            databaseId = battler.getDatabaseId()
        }

        constructor() {
            setActor(image)
            // A placeholder shows the Poke Ball item icon and keeps databaseId at -1.
            image.drawable = TextureRegionDrawable(ItemUIUtils.getItemIcon("Poke Ball"))
        }

        /**
         * The grey tint from faintBattler is not reset here, so a slot greyed earlier stays grey
         * after it is filled.
         */
        fun updateBattler(battler: UIBattler) {
            this.battler = battler
            image.drawable = PokemonUIUtils.getPokemonIcon(
                battler.getPokedexNum(),
                battler.isShiny(),
                battler.isAlpha()
            )
            databaseId = battler.getDatabaseId()
        }

        /**
         * Sets the icon and id from preview data but leaves battler null. Shiny and alpha are
         * always drawn as false because the preview does not provide them.
         */
        fun updateImageWithoutBattlerYetSend(pokedexNum: Int, databaseId: Long) {
            image.drawable = PokemonUIUtils.getPokemonIcon(
                pokedexNum,
                false,
                false
            )
            this.databaseId = databaseId
        }

        fun faintBattler() {
            image.setColor(Color.GRAY)
        }
    }
}
