/*
 * Shows a popup describing one trade house history entry when clicked. The click builds a table
 * with the item's image, a shiny row and a nature row. When the IV string is JSON starting with a
 * "Special" key, it also adds one row per IV entry. It then wraps the table in a styled window,
 * adds it to the service's stage and gives it keyboard focus, using the service for both the Gson
 * parser and the stage.
 */
package com.jalvera.game.client.ui.dialogs.moderation

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.google.gson.reflect.TypeToken
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindow

/**
 * Click listener for the trade house log details
 *
 */
class TradeHouseHistoryDetailsClickListener(
    private val tradeLogData: NetworkProtocol.NetworkMessage.TradeHouseHistory,
    private val font: String,
    private val service: ModeratorCommandsUIService
): ClickListener() {
    override fun clicked(event: InputEvent?, x: Float, y: Float) {
        val dialog = VisTable()

        val imageRoot = VisTable()
        // The image is looked up by item name with the shiny and alpha flags, and its front view
        // is shown.
        imageRoot.add(PokemonUIUtils.getPokemonImage(tradeLogData.itemName, tradeLogData.isPokemonShiny, tradeLogData.isPokemonAlpha).front).row()
        dialog.add(imageRoot).row()

        val shinyTable = VisTable()
        val shinyLabel = UIUtils.getLabel("Shiny", font, Color.WHITE)
        shinyLabel.setAlignment(Align.left)
        // Each row uses fixed widths of 70, 20 and 60 for label, separator and value, so rows of
        // all three tables line up in columns.
        shinyTable.add(shinyLabel).width(70f)
        val shinyEqualsLabel = UIUtils.getLabel(" = ", font, Color.WHITE)
        shinyEqualsLabel.setAlignment(Align.center)
        shinyTable.add(shinyEqualsLabel).width(20f)
        val pokemonShinyLabel = UIUtils.getLabel(if(tradeLogData.isPokemonShiny) "Yes" else "No", font, Color.WHITE)
        pokemonShinyLabel.setAlignment(Align.left)
        shinyTable.add(pokemonShinyLabel).width(60f)

        val natureTable = VisTable()
        val natureOfPokemonLabel = UIUtils.getLabel("Nature", font, Color.WHITE)
        natureOfPokemonLabel.setAlignment(Align.left)
        natureTable.add(natureOfPokemonLabel).width(70f)
        val natureEqualsLabel = UIUtils.getLabel(" = ", font, Color.WHITE)
        natureEqualsLabel.setAlignment(Align.center)
        natureTable.add(natureEqualsLabel).width(20f)
        val pokeNatureLabel = UIUtils.getLabel(tradeLogData.nature, font, Color.WHITE)
        pokeNatureLabel.setAlignment(Align.left)
        natureTable.add(pokeNatureLabel).width(60f)

        dialog.add(shinyTable).row()
        dialog.add(natureTable).row()

        val ivJsonvalues = tradeLogData.pokemonIVs
        val ivTable = VisTable()

        // Throws if pokemonIVs is null; any string not starting with {"Special leaves the IV table
        // empty.
        if(ivJsonvalues!!.startsWith("{\"Special")) {
            val mapType = object : TypeToken<Map<String?, Int?>?>() {}.type
            // Gson's map keeps the JSON key order, so IV rows appear in the order sent; a value
            // that cannot be read as an integer makes fromJson throw.
            val resultMap: Map<String, Int> = service.gson.fromJson(ivJsonvalues.toString(), mapType)
            resultMap.entries.forEach { result ->
                val resultTable = VisTable()
                var keyValue = result.key
                if(result.key.startsWith("Special")) {
                    // Shortens keys such as "Special Attack" to "Sp. Attack" by keeping only the
                    // second word, so such keys need a space after Special.
                    keyValue = "Sp. ${keyValue.split(" ")[1]}"
                }
                var keyLabel = UIUtils.getLabel(keyValue, font, Color.GOLD)
                keyLabel.setAlignment(Align.left)
                resultTable.add(keyLabel).width(70f)
                var equalsLabel = UIUtils.getLabel(" = ", font, Color.GOLD)
                equalsLabel.setAlignment(Align.center)
                resultTable.add(equalsLabel).width(20f)
                var valueLabel = UIUtils.getLabel(result.value.toString(), font, Color.GOLD)
                valueLabel.setAlignment(Align.left)
                resultTable.add(valueLabel).width(60f)
                ivTable.add(resultTable).row()

            }
        }
        dialog.add(ivTable)

        val window = PBOWindow()
        window.addTitleInCenter(UIUtils.getLabel(tradeLogData.itemName,  "assets/ui/font/audiowide_12_outline.fnt", Color.GOLD), dialog)
        window.background = UIUtils.getNinePatch("tooltip_green")
        window.center()
        window.add(dialog)
        applyStyleToNinePatchPopupWindow(window)
        service.stage.addActor(window)
        // Each click adds a new window to the stage and moves keyboard focus to it.
        service.stage.keyboardFocus = window

    }
}
