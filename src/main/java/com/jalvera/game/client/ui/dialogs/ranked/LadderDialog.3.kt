package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.battle.BattleTier
import com.jalvera.common.battle.PartyClauseType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.MoveUIUtils
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.V2UI

import org.apache.commons.lang3.StringUtils

/**
 * Ranked ladder window with several categories; ban lists and PvP teams render into their own
 * tables, which are rebuilt whenever new data arrives.
 */
class LadderDialog : PBOWindow {

    companion object {
        val localeService: LocaleService = LocaleService.of("ranked")
        private val playerManagerBundle = LocaleService.of("player_manager_bundle")
    }

    /**
     * The number of Pokémon slots shown per PvP team row; empty slots are padded up to this count.
     */
    private val selectedPokemonSpaces: Int


    enum class LadderDialogView(val localeKey: String) {
        SEARCH("search"),
        RATINGS("ratings"),
        USAGE_DATA("usage_data"),
        REWARDS("rewards"),
        BATTLE_HISTORY("battle_history"),
        PVP_TEAM("pvp_team"),
        BANS("bans");
    }
    lateinit var selectedCategory: LadderDialogView
        private set

    private val battleTierSelectBoxValues: Array<BattleTierSelectBoxValue>


    private var pvpTeamPokemonsSelectDialog: SelectPokemonForPVPTeamDialog? = null

    //UI Generation Declarations:
    private val contentTable: VisTable

    private var bannedItemsTable: VisTable

    //Updates

    private fun updateItemBanContentTable(listOfData: Set<String>) {
        // Every ban view renders into the same bannedItemsTable and clears it first, so switching
        // ban types replaces the previous list instead of appending to it.
        bannedItemsTable.clear()

        // Cells are 60x60, matching the 60px icon and label widths below; an empty set leaves an
        // empty grid in the 500px-wide area.
        val rectGrid = RectangularGridGroup(60, 60, 10)
        listOfData.forEach {
            rectGrid.addActor(VisTable().apply {
                val imageRoot = VisTable()
                // Ban entries are stored in lowercase form and are capitalized here because the
                // icon and translation lookups take the capitalized item name.
                val itemName = StringUtils.capitalize(it)
                imageRoot.add(VisImage(ItemUIUtils.getItemIcon(itemName)))
                val translatedName = ItemUIUtils.getTranslatedName(itemName)
                val itemNameLabel = UIUtils.getLabel(translatedName, tauriFont12, Color.WHITE)
                itemNameLabel.setAlignment(Align.center)
                UIUtils.setInformationToolTip(translatedName, imageRoot)
                // The tooltip carries the full translated name because the 60px label below is
                // ellipsized and can cut long names short.
                add(imageRoot).height(60f).width(60f).row()
                add(itemNameLabel.apply { setEllipsis(true) }).width(60f)
            })
        }
        bannedItemsTable.add(VisTable().apply {
            add(rectGrid).width(500f).expand()
        }).expand().left().top()
    }

    private fun updateMovesBanContentTable(listOfBannedMoves: Set<String>) {
        bannedItemsTable.clear()

        bannedItemsTable.add(VisTable().apply {
            listOfBannedMoves.forEach { move ->
                add(VisTable().apply {
                    val leftTable = VisTable()
                    val rightTable = VisTable()
                    val moveName = UIUtils.getLabel(move, tauriFont14, DialogColors.SECONDARY_HEADER)
                    val moveDescription = UIUtils.getLabel(MoveUIUtils.getMoveData(move).description, tauriFont12, Color.WHITE)
                    moveDescription.setWrap(true)
                    leftTable.add(moveName).expand().left()
                    rightTable.add(moveDescription).width(350f).expand().left()
                    // Rows use a fixed 140px name column and a 350px wrapping description column,
                    // so names line up across rows.
                    add(leftTable).width(140f).expand().left()
                    add(rightTable).width(350f).expand().left()
                }).expand().fill().padBottom(5f).padLeft(10f).row()
            }
        }).expand().top()
    }

    private fun updateAbilityBanContentTable(listOfBannedAbilities: Set<String>) {
        bannedItemsTable.clear()

        bannedItemsTable.add(VisTable().apply {
            listOfBannedAbilities.forEach { ability ->
                add(VisTable().apply {
                    val leftTable = VisTable()
                    val rightTable = VisTable()
                    // Ability name and description both come from translation lookups on the raw
                    // key, while move names are shown as they are.
                    val abilityName = UIUtils.getLabel(PokemonUIUtils.getTranslatedAbilityName(ability), tauriFont14, DialogColors.SECONDARY_HEADER)
                    val abilityDescription = UIUtils.getLabel(PokemonUIUtils.getTranslatedAbilityDescription(ability), tauriFont12, DialogColors.TEXT_PRIMARY)
                    abilityDescription.setWrap(true)
                    leftTable.add(abilityName).expand().left()
                    rightTable.add(abilityDescription).width(350f).expand().left()
                    add(leftTable).width(140f).expand().left()
                    add(rightTable).width(350f).expand().left()
                }).expand().fill().padLeft(10f).padBottom(5f).row()
            }
        }).expand().top()
    }

    private fun updateOthersBanContentTable(listOfBannedData: Set<PartyClauseType>) {
        bannedItemsTable.clear()

        bannedItemsTable.add(VisTable().apply {
            listOfBannedData.forEach { other ->
                add(VisTable().apply {
                    val leftTable = VisTable()
                    val rightTable = VisTable()
                    val otherBanName = UIUtils.getLabel(playerManagerBundle[other.localeKey], tauriFont14, DialogColors.SECONDARY_HEADER)
                    println(other.localeKey)
                    // The description key is the clause's locale key lowercased with "_desc"
                    // appended, while the name uses the key unchanged, so the bundle needs both
                    // entries in those exact forms.
                    val otherBanDescription = UIUtils.getLabel(playerManagerBundle[other.localeKey.lowercase() + "_desc"], tauriFont12, Color.WHITE)
                    otherBanDescription.setWrap(true)
                    leftTable.add(otherBanName).expand().left()
                    rightTable.add(otherBanDescription).width(350f).expand().left()
                    add(leftTable).width(140f).expand().left()
                    add(rightTable).width(350f).expand().left()
                }).expand().fill().padLeft(10f).padBottom(5f).row()
            }
        }).expand().top()
    }

    private fun updatePokemonBanContentTable(listOfData: Set<String>) {
        bannedItemsTable.clear()

        val rectGrid = RectangularGridGroup(60, 60, 10)
        listOfData.forEach {
            rectGrid.addActor(VisTable().apply {
                add(VisTable().let { imageRoot ->
                    imageRoot.add(VisImage(PokemonUIUtils.getPokemonIcon(it, false, false)))
                    imageRoot
                }).height(60f).width(60f).row()
                // Only the first character is uppercased for display; the raw lowercase name is
                // what goes to the icon lookup.
                add(UIUtils.getLabel(it.replaceFirstChar { c -> c.uppercase() }, tauriFont12, Color.WHITE).apply { setEllipsis(true) }.apply {
                    this.setAlignment(Align.center)
                }).width(60f)
            })
        }
        bannedItemsTable.add(VisTable().apply {
            add(rectGrid).width(500f).expand()
        }).expand().left().top()
    }

    fun addPvPTeamSelectContent(pvpTeamsList: List<NetworkMessage.PVPTeamData>) {
        removeLoadingAndAllowActions()
        // Teams arriving after the user has switched to another category are dropped here, so they
        // never draw over that category's content; the loading state is still removed first.
        if (selectedCategory == LadderDialogView.PVP_TEAM) {
            val root = VisTable()
            root.clear()
            val containerForPVPTeams = VisTable().apply { top() }
            // The list is 630px wide inside a 640px root, and the scroll pane is capped at 340px
            // high so the add button always stays visible below it.
            containerForPVPTeams.add(setSelectedPVPTeams(pvpTeamsList)).width(630f).growX()
            val scrollPane = UIUtils.getBasicScrollPane(containerForPVPTeams)
            val addNewTeamButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService["add_new_team"]
            }.build().apply {
                addListener(AddNewTeamChangeListener(this, this@LadderDialog))
            }
            root.add(scrollPane).height(340f).width(630f)
            root.row()
            root.add().height(12f)
            root.row()
            root.add(addNewTeamButton).expandY().fillY().width(100f).center()
            contentTable.add(root).width(640f).top()
        }
    }

    fun updatePvPTeamSelectContent(pvpTeamsList: List<NetworkMessage.PVPTeamData>) {
        enableEverything()
        // Clearing before re-adding keeps a refresh from stacking a second team list under the
        // first one in contentTable.
        contentTable.clear()
        addPvPTeamSelectContent(pvpTeamsList)
    }


    private fun setSelectedPVPTeams(pvpTeamsList: List<NetworkMessage.PVPTeamData>): Actor {
        return VisTable().apply {
            pvpTeamsList.forEach { pvpTeam ->
                val subRootTable = VisTable().apply {
                    background = UIUtils.getNinePatch("sidebar_background")
                }
                subRootTable.add(VisTable().apply {
                    // The tier label shows whatever BattleTier.get returns for the team's tierId,
                    // inside parentheses.
                    val teamBattleTierLabel = UIUtils.getLabel("(" + BattleTier.get(pvpTeam.tierId) + ")", "assets/ui/font/monospace_12.ttf", Color.GOLD)
                    val teamNameLabel = UIUtils.getLabel(pvpTeam.name, "assets/ui/font/monospace_12.ttf", Color.GOLD).apply {
                        setEllipsis(true)
                        setAlignment(Align.center)
                    }
                    // Names are ellipsized to 60px so that they fit the 64x64 header cell.
                    add(teamNameLabel).width(60f).padBottom(5f).row()
                    add(teamBattleTierLabel)
                }).width(64f).height(64f)
                subRootTable.add().width(12f) //Added horizontal padding for table
                subRootTable.add(VisTable().apply {
                    pvpTeam.pokemonsList.forEach { teamPokemon ->
                        add(SelectPokemonForPVPTeamDialog.PVPBoxPokemonButton(teamPokemon))
                        add().width(6f) //Added horizontal padding
                    }
                    //Generate empty images occupying the remaining spaces that might be left
                    var indexToFillEmptyPokemonImageSpacesWithAnEmptyTable = selectedPokemonSpaces - pvpTeam.pokemonsList.size
                    // Assumes the team never holds more Pokémon than selectedPokemonSpaces; the
                    // loop runs until the count is exactly zero, so for example 6 spaces and 4
                    // Pokémon add two red placeholder cells, each followed by a 6px gap.
                    while (indexToFillEmptyPokemonImageSpacesWithAnEmptyTable != 0) {
                        add(VisTable().apply {
                            background = UIUtils.getNinePatch("tooltip_red")
                        }).width(64f).height(64f)
                        add().width(6f) //Added horizontal padding
                        indexToFillEmptyPokemonImageSpacesWithAnEmptyTable--
                    }
                })
                val editButton = V2UI.SquareTextButtonBuilder().apply {
                    text = localeService["edit"]
                    fontSize = 12
                }.build()
                val deleteButton = V2UI.SquareTextButtonBuilder().apply {
                    text = localeService["delete"]
                    fontSize = 12
                }.build()
                // Each listener holds its own team, so edit and delete act on the row they were
                // created for.
                editButton.addListener(EditPvPTeamChangeListener(editButton, this@LadderDialog, pvpTeam))
                deleteButton.addListener(DeletePvPTeamChangeListener(deleteButton, this@LadderDialog, pvpTeam))
                subRootTable.add(VisTable().apply {
                    add(editButton).height(30f)
                    row()
                    add(deleteButton).height(30f)
                })
                subRootTable.add().width(4f)

                add(subRootTable).row()
                //Added vertical padding
                add().height(4f).row()
            }
        }
    }

    fun showSelectPokemonDialog(message: NetworkMessage.GetAllBoxPokemonsForPVPTeamResponseMessage) {
        enableEverything()
        // Only one selection dialog exists at a time; a later response refreshes the open dialog
        // through updateView instead of stacking a second window.
        if (pvpTeamPokemonsSelectDialog == null) {
            pvpTeamPokemonsSelectDialog = SelectPokemonForPVPTeamDialog(message, battleTierSelectBoxValues)
            stage.addActor(pvpTeamPokemonsSelectDialog!!.fadeIn())
            // Clearing the reference when the child closes lets the next response open a fresh
            // dialog rather than updating one that is gone.
            pvpTeamPokemonsSelectDialog!!.addClosingAction {
                pvpTeamPokemonsSelectDialog = null
            }
            // Closing this window also fades out any selection dialog still open; the safe call
            // covers the case where the child has already closed and cleared the reference.
            addClosingAction {
                pvpTeamPokemonsSelectDialog?.fadeOut()
            }
        } else {
            pvpTeamPokemonsSelectDialog!!.updateView(message)
        }
    }
}
