/*
 * Shows the battle's field-effect text as left-aligned labels in three stacked sub-tables: common
 * effects (weather, terrain, trick room) first, then the opponent's side, then our side. Each
 * sub-table has a map from effect type to its label. Every add or update call first builds the
 * text from the "battle_messages" locale bundle. It then either rewrites an existing label or
 * creates a label, appends it as a row and records it. Remove calls detach the label and drop its
 * key, so a later add for that effect creates a fresh row. Removing an effect that has no label
 * does nothing.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.Color
import com.github.tommyettinger.textra.TextraLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.util.toShadowPBOLabel

/**
 * This class adds all field effect text.
 */

class BattleFieldTextOverlayTable : VisTable() {

    /**
     * One locale service is shared by every instance of the overlay.
     */
    companion object {
        private val localeService = LocaleService.of("battle_messages")
    }

    /**
     * These per-side maps ensure one label per effect on each side, and a lookup in them decides
     * between appending a new row and rewriting existing text.
     */
    private val ourTextMap = HashMap<NetworkProtocol.NetworkMessage.BattleFieldEffect, TextraLabel>()
    private val oppTextMap = HashMap<NetworkProtocol.NetworkMessage.BattleFieldEffect, TextraLabel>()
    /**
     * Common effects are keyed by CommonFieldType because weather, terrain and trick room arrive
     * as different message types with no shared protocol enum.
     */
    private val commonTextMap = HashMap<CommonFieldType, TextraLabel>()
    private val opponentTextTable = VisTable()
    private val commonText = VisTable()
    private val ourTextTable = VisTable()

    /**
     * Font file, size and color are applied to every label this class creates.
     */
    private val font: String = "assets/ui/font/Tauri-Regular.ttf"
    private val fontSize: Int = 12
    private val colorForFontsInClass = Color.WHITE

    init {
        // The 4-pixel spacer comes first and the order of the three add calls fixes the on-screen
        // order: common, then opponent, then ours, each 600 wide.
        top().left().padLeft(6f)
        add().height(4f).row()
        commonText.defaults().pad(2f)
        opponentTextTable.defaults().pad(2f)
        ourTextTable.defaults().pad(2f)
        add(commonText).expandX().left().width(600f).row()
        add(opponentTextTable).expandX().width(600f).left().row()
        add(ourTextTable).expandX().width(600f).left()
    }

    /**
     * The "our" and "opp" overloads differ in the locale key and in the table and map that hold
     * the resulting label.
     */
    fun addOrUpdateText(message: NetworkProtocol.NetworkMessage.BattleFieldTickMessageOur){
        // The full string is built first, with the effect's display name and turns left as format
        // arguments, so the shared helper only decides between creating and updating.
        addOrUpdateText(message.battleFieldEffect, localeService.get("our_screen",message.battleFieldEffect.toUiText(), message.turnsLeft), ourTextMap, ourTextTable)
    }

    fun addOrUpdateText(message: NetworkProtocol.NetworkMessage.BattleFieldTickMessageOpp){
        addOrUpdateText(message.battleFieldEffect, localeService.get("foes_screen",message.battleFieldEffect.toUiText(), message.turnsLeft), oppTextMap, opponentTextTable)
    }

    /**
     * Labels are created and stored in the map and table of the side given, so an effect has at
     * most one row per side.
     */
    private fun addOrUpdateText(effect: NetworkProtocol.NetworkMessage.BattleFieldEffect, text: String,
                                textMap: HashMap<NetworkProtocol.NetworkMessage.BattleFieldEffect, TextraLabel>, textTable: VisTable){
        // The first tick for an effect appends a row; later ticks reuse that label, so a falling
        // turn count updates in place without stacking duplicate rows.
        if (effect !in textMap) {
            val label =
                text.toShadowPBOLabel(font, fontSize, colorForFontsInClass)
            textMap[effect] = label

                textTable.add(label).growX().left().row()

        } else {
            textMap[effect]?.setText(text)
        }
    }

    /**
     * Tailwind is removed from the map of the side given by isOur.
     */
    fun removeText(textType: NetworkProtocol.NetworkMessage.BattleFieldEffect, isOur: Boolean) {
        // Tailwind is removed in the same way as every other effect: the label is taken from the
        // chosen side's map and detached from its table.
        if(textType == NetworkProtocol.NetworkMessage.BattleFieldEffect.Tailwind){
            (if (isOur) ourTextMap else oppTextMap).remove(textType)?.remove()
            return
        }
        val map   = if (isOur) ourTextMap else oppTextMap
        // HashMap.remove returns null for an absent key, so removing an effect that was never
        // shown is a no-op.
        map.remove(textType)?.remove()
    }

    /**
     * The tick's turnNumber becomes the count in the weather overlay text, and it replaces any
     * weather label already shown.
     */
    fun addWeatherTickMessage(weatherTickMessage: NetworkProtocol.NetworkMessage.WeatherTickMessage){
        val weatherText = weatherTickMessage.weather.toUiText()
        val weatherTextUI = localeService.get("weather_turns_left_overlay", weatherText, weatherTickMessage.turnNumber)

        if (commonTextMap[CommonFieldType.WEATHER] != null) {
            commonTextMap[CommonFieldType.WEATHER]?.setText(weatherTextUI)
        }
        else {
            val label = weatherTextUI.toShadowPBOLabel(font, fontSize, colorForFontsInClass)
            commonText.add(label).growX().left().row()
            commonTextMap[CommonFieldType.WEATHER] = label
        }
    }

    fun removeWeatherMessage(){
        removeText(CommonFieldType.WEATHER)
    }

    fun removeTrickRoom(){
        removeText(CommonFieldType.TRICK_ROOM)
    }

    fun removeTerrain(){
        removeText(CommonFieldType.TERRAIN)
    }

    /**
     * The label is detached before its key is dropped, so the following add for this type cannot
     * find a stale entry and builds a new row.
     */
    private fun removeText(commonFieldType: CommonFieldType) {
        commonTextMap[commonFieldType]?.remove()
        commonTextMap.remove(commonFieldType)
    }

    /**
     * The result is the same as a weather tick, but the turn count comes from the caller instead
     * of a message.
     */
    fun addWeatherMessage(weather: NetworkProtocol.NetworkMessage.Weather, totalTurns: Int) {
        val weatherText = weather.toUiText()
        val text = localeService.get("weather_turns_left_overlay",weatherText, totalTurns)

        if (commonTextMap[CommonFieldType.WEATHER] != null) {
            commonTextMap[CommonFieldType.WEATHER]?.setText(text)
        }
        else {
            val label = text.toShadowPBOLabel(font, fontSize, colorForFontsInClass)
            commonText.add(label).growX().left().row()
            commonTextMap[CommonFieldType.WEATHER] = label
        }
    }

    fun addWeatherMessage(weather: NetworkProtocol.NetworkMessage.Weather) {
        val weatherText = weather.toUiText()
        val permanent : String = localeService.get("permanent_effect")
        // The count argument here is ": " plus the localized permanent word, so the same pattern
        // shows permanence in place of a number.
        val text : String = localeService.get("weather_turns_left_overlay", weatherText,": $permanent")

        if (commonTextMap[CommonFieldType.WEATHER] != null) {
            commonTextMap[CommonFieldType.WEATHER]?.setText(text)
        }
        else {
            val label = text.toShadowPBOLabel(font, fontSize, colorForFontsInClass)
            commonText.add(label).growX().left().row()
            commonTextMap[CommonFieldType.WEATHER] = label
        }
    }

    fun addTerrainMessage(terrain: NetworkProtocol.NetworkMessage.TerrainEffect) {
        val permanent : String= localeService.get("permanent_effect")
        // For permanent terrain, the count slot is filled with ": " and the localized permanent
        // word, as in the permanent weather text.
        val text : String = localeService.get("terrain_turns_left_overlay",terrain.toUiText(),": $permanent")
        if (commonTextMap[CommonFieldType.TERRAIN] != null) {
            commonTextMap[CommonFieldType.TERRAIN]?.setText(text)
        }
        else {
            val label = text.toShadowPBOLabel(font, fontSize, colorForFontsInClass)
            commonText.add(label).growX().left().row()
            commonTextMap[CommonFieldType.TERRAIN] = label
        }
    }

    fun addTerrainMessage(terrain: NetworkProtocol.NetworkMessage.TerrainEffect, turnNumber: Int){
        // Terrain with a finite duration passes turnNumber into the same pattern that the
        // permanent overload uses.
        val text : String = localeService.get("terrain_turns_left_overlay",terrain.toUiText(),turnNumber)
        if (commonTextMap[CommonFieldType.TERRAIN] != null) {
            commonTextMap[CommonFieldType.TERRAIN]?.setText(text)
        }
        else {
            val label = text.toShadowPBOLabel(font, fontSize, colorForFontsInClass)
            commonText.add(label).growX().left().row()
            commonTextMap[CommonFieldType.TERRAIN] = label
        }
    }

    fun addTrickRoomMessage(turnsLeft: Int) {
        // The "trick_Room" pattern takes only the turn count, with no effect name argument.
        val text : String = localeService.get("trick_Room",turnsLeft)
        if (commonTextMap[CommonFieldType.TRICK_ROOM] != null) {
            commonTextMap[CommonFieldType.TRICK_ROOM]?.setText(text)
        }
        else {
            val label = text.toShadowPBOLabel(font, fontSize, colorForFontsInClass)
            commonText.add(label).growX().left().row()
            commonTextMap[CommonFieldType.TRICK_ROOM] = label
        }
    }

    /**
     * These are the keys for the common table, so weather, trick room and terrain each have at
     * most one label there.
     */
    enum class CommonFieldType {
        WEATHER, TRICK_ROOM, TERRAIN
    }
}
