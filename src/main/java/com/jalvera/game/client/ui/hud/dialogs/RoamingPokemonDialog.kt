/*
 * Builds a popup listing the roaming Pokémon carried in a server response message. Each row shows
 * an icon, the translated species name and the translated map name; an empty list gets a single
 * label instead. The constructor builds the content, adds the title and styling, packs the window,
 * attaches it to the stage, then clamps its size and positions it against the target. Map names
 * come from a MapMetadataProvider obtained from ClientModule. The scroll area grows with the list
 * up to a cap, so short lists produce a small window.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.setTooltip
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI
import kotlin.math.max

class RoamingPokemonDialog(
    stage: Stage,
    private val message: NetworkProtocol.NetworkMessage.RoamingPokemonViewResponseMessage,
    private val positionTarget: Actor
) : PBOWindow() {


    companion object {
    }
    /**
     * Property initializers and init blocks run in declaration order. This field must stay above
     * init, because createPokemonRow reads it while init is running.
     */
    private val mapsMetadataProvider = ClientModule.getInstance(MapMetadataProvider::class.java)

    init {
        background = V2UI.getBackgroundForDialogsWithTint()

        val content = createRoamingPokemonContent()
        add(content).pad(12f).expandY().top()
        // The top padding leaves room for the title bar added just below.
        padTop(24f)

        // Add title
        val title = LocaleService.COMMON.get("roaming_pokemon_tracker")
        val titleTable = addCenteredTitleWithCloseButtonCommon(
            title.toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE),
            -8,
            20
        )
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        
        // Apply NinePatch background style
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)
        pack()

        stage.addActor(this)
        closeDialogWhenClickedOutside()

        // Compact sizing for the pokemon list
        val targetWidth = max(titleTable.prefWidth, content.prefWidth + 30f).coerceAtMost(450f).coerceAtLeast(380f)
        // The height is clamped to 150..400. For example, an empty state of about 40 plus a title
        // of 40 plus 30 gives 110, which becomes 150. Content 300 plus 40 plus 30 gives 370, which
        // is kept.
        val targetHeight = (content.prefHeight + titleTable.prefHeight + 30f).coerceAtMost(400f).coerceAtLeast(150f)
        setSize(targetWidth, targetHeight)

        // Positioning happens only after the final size is set here.
        positionBasedOnTarget(this, positionTarget)
    }

    private fun createRoamingPokemonContent(): VisTable {
        val mainTable = VisTable()
        mainTable.defaults().pad(4f)
        mainTable.padTop(12f)

        // The empty branch adds no scroll pane, so the window collapses toward its minimum height.
        if (message.roamingPokemonsList.isEmpty()) {
            val emptyMessage = LocaleService.COMMON.get("no_pokemon_roaming")
            val emptyLabel = getLabel(emptyMessage, "assets/ui/font/Tauri-Regular.ttf", DialogColors.EMPTY_STATE, 14)
            emptyLabel.setAlignment(Align.center)
            mainTable.add(emptyLabel).center().padTop(8f).padBottom(8f)
        } else {
            // Compact section header
            val headerLabel = getLabel("Roaming Pokemon (${message.roamingPokemonsList.size})", "assets/ui/font/Tauri-Regular.ttf", DialogColors.SECONDARY_HEADER, 13)
            headerLabel.setAlignment(Align.center)
            mainTable.add(headerLabel).padBottom(6f).row()

            V2UI.add2PixelSeparator(mainTable, false).fillX().padBottom(8f).row()

            val contentTable = VisTable()
            contentTable.defaults().pad(3f)
            contentTable.top()

            // Display each pokemon
            message.roamingPokemonsList.forEachIndexed { index, roamingPokemonDetails ->
                val pokemonRow = createPokemonRow(roamingPokemonDetails)
                // Every row is forced to 40 high regardless of icon or label size, which keeps the
                // scroll height predictable.
                contentTable.add(pokemonRow).fillX().height(40f).row()

                // Minimal spacing between pokemon entries
                if (index < message.roamingPokemonsList.size - 1) {
                    contentTable.add().height(6f).row()
                    V2UI.add2PixelSeparator(contentTable, false).fillX().padTop(1f).padBottom(1f).row()
                    contentTable.add().height(6f).row()
                }
            }

            val scrollPane = UIUtils.getBasicScrollPane(contentTable)
            // The pane does not bounce past its ends, its scrollbars stay visible, and it scrolls
            // vertically only.
            scrollPane.setOverscroll(false, false)
            scrollPane.setFadeScrollBars(false)
            scrollPane.setScrollingDisabled(true, false) // Disable horizontal scrolling

            // Scroll height follows the content, capped at 220
            val scrollHeight = minOf(contentTable.prefHeight, 220f)

            mainTable.add(scrollPane).width(350f).height(scrollHeight).padLeft(8f).padRight(8f).row()
        }

        return mainTable
    }

    /**
     * Lays out three columns: icon 64, name 90 and location 140, with 6 padding after each of the
     * first two, 306 in total, which fits the 350-wide pane.
     */
    private fun createPokemonRow(roamingPokemonDetails: NetworkProtocol.NetworkMessage.RoamingPokemon): VisTable {
        val row = VisTable()

        // Pokemon icon
        val pokemonIcon = VisImage(PokemonUIUtils.getPokemonIcon(roamingPokemonDetails.pokedexNum, false, false) as Drawable)
        val iconContainer = Container<Actor>(pokemonIcon)
        // Location label
        val location = mapsMetadataProvider.get(roamingPokemonDetails.mapid)
        val mapName = mapsMetadataProvider.getTranslatedName(location.mapId)
        val locationLabel = getLabel(mapName, "assets/ui/font/Tauri-Regular.ttf", DialogColors.LOCATION, 12)
        locationLabel.setWrap(true)
        locationLabel.setAlignment(Align.center)
        // This label shows the translated species name for the Pokédex number, not a map or
        // location.
        val npcNameLabel = getLabel( PokemonUIUtils.getTranslatedName(roamingPokemonDetails.pokedexNum), "assets/ui/font/Tauri-Regular.ttf", DialogColors.LOCATION, 12)
        npcNameLabel.setWrap(true)
        npcNameLabel.setAlignment(Align.center)
        // Add icon and labels to row
        row.add(iconContainer).width(64f).padRight(6f)
        row.add(npcNameLabel).width(90f).padRight(6f)
        row.add(locationLabel).width(140f)

        // Add tooltip to the row
        val pokemonName = PokemonUIUtils.getTranslatedName(roamingPokemonDetails.pokedexNum)
        // The tooltip repeats the species name for the whole row, which helps when the 90-wide
        // label wraps or is cramped.
        row.setTooltip(pokemonName)

        return row
    }

}
