/*
 * Redraws the team preview under the team select box whenever its selection changes. The preview
 * table is emptied first. For a selected team it then gets one row of icons, a green or red
 * tooltip background and a valid or invalid label.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils

class LadderDialogPvpTeamSelectBoxChangeListener(val source: Actor, val dialog: LadderDialog) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // Clearing before the null check means an empty selection leaves the preview blank instead
        // of showing the previous team.
        dialog.tableToShowSelectPokemonsOfPVPTeam.clear()
        val team = dialog.teamSelectBox.selected as LadderDialog.PVPTeamForSelectBox?
        if (team != null) {
            val pokemonTable = VisTable()
            for (pokemon in team.pokemons) {
                pokemonTable.add(Container(VisImage(PokemonUIUtils.getPokemonIcon(pokemon.pokedexNum, false, false))))
                // An empty 2-wide cell follows every icon as spacing, so a six-Pokémon team fills
                // twelve cells in one row.
                pokemonTable.add().width(2f)
            }
            dialog.tableToShowSelectPokemonsOfPVPTeam.add(pokemonTable)
            dialog.tableToShowSelectPokemonsOfPVPTeam.background = UIUtils.getNinePatch(if (team.valid) "tooltip_green" else "tooltip_red")
            val validInvalidTeamTable = VisTable()
            // Validity is read again from source's selection, cast as non-null; source must be a
            // SelectBox holding the same team for the label to match the background.
            if (((source as SelectBox<Any>).selected as LadderDialog.PVPTeamForSelectBox).valid) {
                validInvalidTeamTable.add(UIUtils.getLabel(LadderDialog.localeService.get("valid"), "assets/ui/font/Dosis-Bold.ttf", Color.GREEN))
            } else {
                validInvalidTeamTable.add(UIUtils.getLabel(LadderDialog.localeService.get("invalid"), "assets/ui/font/Dosis-Bold.ttf", Color.RED))
            }
            dialog.tableToShowSelectPokemonsOfPVPTeam.add(validInvalidTeamTable)
        }
    }
}
