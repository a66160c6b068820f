/*
 * Builds a tooltip-style panel about the player's battler, showing its name and level, type icons,
 * HP, ability, held item, battle stats, and moves with their PP. The constructor lays everything
 * out once. The HP, ability, item and stats labels are kept as fields, and each move label is kept
 * in a map, so updateData can rewrite their text in place without rebuilding the layout. Each text
 * comes from a getter that reads the battler at call time. The same getters both create the labels
 * and refresh them.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.ObjectMap
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.PokemonType
import com.jalvera.common.data.StatType
import com.jalvera.game.client.battle.PlayerUIBattler
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.FontManager
import com.jalvera.game.client.util.V2UI
import java.util.Locale

class OurPokemonHoverDialog(private val battler: PlayerUIBattler) : VisTable() {

    private val font: BitmapFont =
        FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12)

    /**
     * Maps each move object seen at construction to its label. It must be declared above the init
     * block, because property initializers and init run in textual order and getMovesTable fills
     * this map during init.
     */
    private val moveAndLabelMap = ObjectMap<PokemonMove, VisLabel>()
    private val hpLabel: VisLabel = UIUtils.getLabel(getHpText(), font, Color.WHITE)
    private val abilityLabel: VisLabel = UIUtils.getLabel(getAbilityText(), font, Color.WHITE)
    private val statsLabel: VisLabel = UIUtils.getLabel(getBattleStatsText(), font, Color.WHITE)
    private val heldItemLabel: VisLabel = UIUtils.getLabel(getHeldItemText(), font, Color.WHITE)

    init {
        background = UIUtils.getNinePatch("tooltip_green")
        val headingAndLevel = VisTable()
        headingAndLevel.add(
            UIUtils.getLabel(
                battler.translatedName,
                FontManager.getFont(
                    "assets/ui/font/toxigenesis.ttf",
                    14
                ), DialogColors.TITLE
            )
        )
        headingAndLevel.add().width(12f)
        headingAndLevel.add(
            UIUtils.getLabel(
                "Lv-${battler.battleLevel}",
                FontManager.getFont(
                    "assets/ui/font/toxigenesis.ttf",
                    14
                ), Color.WHITE
            )
        )

        // An empty cell 300 wide in the first row sets the minimum width of the single column that
        // the other rows share.
        add().width(300f).row()
        add(headingAndLevel).row()
        add().height(2f).row()
        add(getTypeTable()).row()
        V2UI.add2PixelSeparator(this, false)
            .growX().pad(1f).row()
        add().height(2f).row()
        add(getHpAbilityItemAndStatTable()).row()
        add().height(2f).row()
        V2UI.add2PixelSeparator(this, false).growX()
            .pad(1f).row()
        add().height(2f).row()
        add(getMovesTable())
    }

    private fun getAbilityText(): String {
        return LocaleService.of("party").get("ability") + ": " + battler.getTranslatedAbility()
    }

    private fun getBattleStatsText(): String {
        val battleStats = battler.getBattleStats(battler.battleLevel)
        return "Atk ${battleStats[StatType.ATK]} / Def ${battleStats[StatType.DEF]} / Spa ${battleStats[StatType.SP_ATK]} / Spd ${battleStats[StatType.SP_DEF]} / Spe ${battleStats[StatType.SPEED]}"
    }

    private fun getHpText(): String {
        // Float division gives a fractional percentage, so 45 of 60 HP renders as "HP: 75.0% (45 /
        // 60)". A battleMaxHp of 0 gives Infinity or NaN instead of throwing.
        return "HP: ${(battler.currentHp * 100).toFloat() / battler.battleMaxHp}% (${battler.currentHp} / ${battler.battleMaxHp})"
    }

    private fun getHeldItemText(): String {
        // Falls back to the literal "None" when the battler holds no item.
        return "${LocaleService.COMMON.get("item")}: ${battler.getHeldItem()?.let { ItemUIUtils.getTranslatedName(it.id) } ?: "None"}"
    }

    private fun getMovesTable(): VisTable {
        val root = VisTable()
        // The move list is read only here, so the rows are fixed at construction. Later calls to
        // updateData refresh the PP of these same move objects but never add or drop rows.
        battler.getMoves().forEach {
            val label =
                UIUtils.getLabel(
                    "- ${it.translatedName} (${it.currPp} / ${it.maxPp})",
                    font,
                    Color.WHITE
                )
            label.setAlignment(Align.left)
            root.add(label).expandX().growX().left().row()
            root.add().height(2f).row()
            moveAndLabelMap.put(it, label)
        }
        return root
    }

    private fun getHpAbilityItemAndStatTable(): VisTable {
        return VisTable().apply {
            add(hpLabel).row()
            add().height(2f).row()
            add(abilityLabel).row()
            add().height(2f).row()
            add(heldItemLabel).row()
            add().height(2f).row()
            add(statsLabel).row()
            add().height(2f).row()
        }
    }

    private fun getTypeTable(): VisTable {
        val root = VisTable()
        root.right().top()
        val type1Table = VisTable()
        type1Table.background = UIUtils.getTextureRegion("party_type_icon_base_default")
        type1Table.add(getTypeImage(battler.getType1()))
        root.add(type1Table)
        // The first type is always shown. A second icon is added only when type2 is not
        // PokemonType.None.
        if (battler.type2 != PokemonType.None) {
            val type2Table = VisTable()
            type2Table.background = UIUtils.getTextureRegion("party_type_icon_base_default")
            type2Table.add(getTypeImage(battler.type2))
            root.add(type2Table)
        }

        return root
    }

    private fun getTypeImage(type: PokemonType): VisImage {
        return VisImage(
            UIUtils.getTextureRegion(
                "${
                    type.name.lowercase(Locale.ENGLISH)
                }TypeIcon"
            )
        )
    }

    fun updateData() {
        hpLabel.setText(getHpText())
        heldItemLabel.setText(getHeldItemText())
        statsLabel.setText(getBattleStatsText())
        abilityLabel.setText(getAbilityText())
        moveAndLabelMap.entries().forEach {
            // Repeats the move-line format from getMovesTable. The two must stay identical, or the
            // text will change on the first refresh.
            it.value.setText("- ${it.key.translatedName} (${it.key.currPp} / ${it.key.maxPp})")
        }
    }
}
