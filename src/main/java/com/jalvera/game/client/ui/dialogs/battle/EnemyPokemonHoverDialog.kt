/*
 * Builds a green tooltip panel for an opposing battler. It shows a name and level heading, type
 * icons and a separator, then the HP percentage, the possible abilities, and the attacking types
 * the battler is weak to, resists or is immune to. All layout is assembled once in init, and the
 * matchup lists are filled from species data before the lazy labels that render them are first
 * read. After construction, only updateData rewrites text, and it refreshes only the HP and item
 * labels.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.PokemonData
import com.jalvera.common.data.PokemonType
import com.jalvera.game.client.battle.UIBattler
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.FontManager
import com.jalvera.game.client.util.Optional
import com.jalvera.game.client.util.V2UI
import java.util.Locale

class EnemyPokemonHoverDialog(private val battler: UIBattler) : VisTable() {

    private val font: BitmapFont = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12)
    /**
     * Built during field initialisation, so this text shows the battler's HP at construction until
     * updateData runs.
     */
    private val hpLabel: VisLabel = UIUtils.getLabel(getHpText(), font, Color.WHITE)
    private val possibleAbilitiesLabel: VisLabel = UIUtils.getLabel(getAbilityText(), font, Color.WHITE)

    /**
     * Filled only by initImmunitiesData. If species data is missing, all three lists stay empty
     * and each matchup label shows the localised none text.
     */
    private val resistances = Array<PokemonType>()
    private val weakness = Array<PokemonType>()
    private val immunity = Array<PokemonType>()

    /**
     * Lazy so the text is built on first read inside init, after initImmunitiesData has filled the
     * lists. An eager initialiser here would run before that and would always show none.
     */
    private val weaknessLabel by lazy {
        val weaknessText = weakness.joinToString(", ")
        UIUtils.getLabel("${LocaleService.COMMON.get("weakness")}: ${weaknessText.ifEmpty { LocaleService.COMMON.get("none") }}", font, Color.WHITE)
    }
    private val resistancesLabel by lazy {
        val resistancesText = resistances.joinToString(", ")
        UIUtils.getLabel("${LocaleService.COMMON.get("resistances")}: ${resistancesText.ifEmpty { LocaleService.COMMON.get("none") }}", font, Color.WHITE)
    }
    private val immunityLabel by lazy {
        val immunitiesText = immunity.joinToString(", ")
        UIUtils.getLabel("${LocaleService.COMMON.get("immunities")}: ${immunitiesText.ifEmpty { LocaleService.COMMON.get("none") }}", font, Color.WHITE)
    }

    private val heldItemLabel: VisLabel = UIUtils.getLabel(getHeldItemText(), font, Color.WHITE)

    init {
        defaults().pad(2f)
        pad(12f)

        // Must run before getHpAbilityItemAndStatTable below, because that call is the first read
        // of the lazy matchup labels.
        initImmunitiesData()

        background = UIUtils.getNinePatch("tooltip_green")

        val headingAndLevel = VisTable()
        headingAndLevel.add(UIUtils.getLabel(battler.translatedName, FontManager.getFont("assets/ui/font/toxigenesis.ttf", 14), DialogColors.TITLE))
        headingAndLevel.add().width(12f)
        headingAndLevel.add(UIUtils.getLabel("Lv-${battler.level}", FontManager.getFont("assets/ui/font/toxigenesis.ttf", 14), Color.WHITE))
        // The empty 300-wide cell gives the single column a minimum width, so the panel does not
        // shrink to its narrowest row.
        add().width(300f).row()
        add(headingAndLevel).row()
        add().height(2f).row()
        add(getTypeTable()).row()
        V2UI.add2PixelSeparator(this, false).growX().pad(1f).row()
        add().height(2f).row()
        add(getHpAbilityItemAndStatTable()).row()
        add().height(2f).row()
    }

    private fun getAbilityText(): String {
        val pokemonData: Optional<PokemonData> = PokemonUIUtils.getPokemonDataOrOptional(battler.getPokedexNum())
        if (!pokemonData.isPresent) return "Missing"
        // The set drops repeats and keeps insertion order. A species whose hidden ability equals
        // ability1 lists it once, as A / B rather than A / B / A.
        val possibleAbilities = setOf(
            pokemonData.get().ability1,
            pokemonData.get().ability2,
            pokemonData.get().hiddenAbility
        ).joinToString(" / ")
        return "${LocaleService.COMMON.get("possible_ability")}: $possibleAbilities"
    }

    private fun initImmunitiesData() {
        val pokemonDataOpt: Optional<PokemonData> = PokemonUIUtils.getPokemonDataOrOptional(battler.getPokedexNum())
        if (pokemonDataOpt.isPresent) {
            val pokemonData = pokemonDataOpt.get()
            val type1 = pokemonData.type1
            val type2 = pokemonData.type2
            // Rates every attacking type except None against the defender's one or two types. A
            // result of 0 goes to immunity, above 1 to weakness and below 1 to resistances.
            // Exactly 1 is neutral and is left out, so 2.0 lands in weakness and 0.5 in
            // resistances.
            for (type in PokemonType.values()) {
                if (type !== PokemonType.None) {
                    val effectiveness = PokemonType.getEffectiveness(type, type1, type2)
                    if (effectiveness == 0f) {
                        immunity.add(type)
                    } else if (effectiveness > 1f) {
                        weakness.add(type)
                    } else if (effectiveness < 1f) {
                        resistances.add(type)
                    }
                }
            }
        }
    }

    private fun getHpText(): String {
        // Gives the share of max HP as a float. For example, currentHp 45 of battleMaxHp 90 gives
        // 4500 / 90 = 50.0 and the text HP: 50.0%.
        return "HP: ${(100 * battler.currentHp).toFloat() / battler.battleMaxHp}%"
    }

    private fun getHeldItemText(): String {
        // Returns only the localised label and a colon; no item name is appended.
        return "${LocaleService.COMMON.get("item")}: "
    }

    private fun getHpAbilityItemAndStatTable(): VisTable {
        val root = VisTable()
        root.add(hpLabel).row()
        root.add().height(2f).row()
        root.add(possibleAbilitiesLabel).row()
        root.add().height(2f).row()
        root.add(weaknessLabel).row()
        root.add().height(2f).row()
        root.add(resistancesLabel).row()
        root.add().height(2f).row()
        root.add(immunityLabel).row()
        root.add().height(2f).row()
        return root
    }

    private fun getTypeTable(): VisTable {
        val root = VisTable()
        root.right().top()


        val type1Table = VisTable()
        type1Table.background = UIUtils.getTextureRegion("party_type_icon_base_default")
        type1Table.add(getTypeImage(battler.getType1()))
        root.add(type1Table)

        // The first type icon is always shown, and a second one is added only for dual-typed
        // battlers.
        if (battler.type2 != PokemonType.None) {
            val type2Table = VisTable()
            type2Table.background = UIUtils.getTextureRegion("party_type_icon_base_default")
            type2Table.add(getTypeImage(battler.type2))
            root.add(type2Table)
        }

        return root
    }

    private fun getTypeImage(type: PokemonType): VisImage {
        // Locale.ENGLISH keeps the lowercasing independent of the device locale, so Fire always
        // maps to fireTypeIcon.
        val textureName = type.name.lowercase(Locale.ENGLISH) + "TypeIcon"
        return VisImage(UIUtils.getTextureRegion(textureName))
    }

    /**
     * Only the HP and item text refresh here. Name, types, abilities and matchups stay as they
     * were built at construction.
     */
    fun updateData() {
        hpLabel.setText(getHpText())
        heldItemLabel.setText(getHeldItemText())
    }
}
