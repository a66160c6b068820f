/*
 * Shows each side's nonzero stat stages as small labelled badges in two tables, one for the
 * opponent and one for us. Each update call rebuilds that side's root table from the incoming map,
 * reusing a cached badge per stat, creating one for a new nonzero stage and dropping one whose
 * stage is back to zero. It then re-adds the surviving badges in the map's iteration order. The
 * clear methods empty both the cache and the table for one side.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.Color
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.StatType
import com.jalvera.game.client.ui.dialogs.UIUtils

/**
 * Represents the overlay for stat changes
 */
class StatStageChangeOverlay {
    /**
     * Caches the badge per stat type so a badge is reused across updates; an entry is dropped when
     * its stat is reported at stage 0 or the side is cleared.
     */
    private val opponentStatChanges = linkedMapOf<StatType, StatChangeTable>()
    private val ourStatChanges = linkedMapOf<StatType, StatChangeTable>()

    val opponentStatRoot = VisTable()
    val ourStatRoot = VisTable()

    init {
        // Padding of 1 on every cell added later keeps neighbouring badges apart.
        ourStatRoot.defaults().pad(1f)
        opponentStatRoot.defaults().pad(1f)
    }

    /**
     * Updates the opponent's stat stages
     */
    fun updateOpponentStats(statStages: Map<StatType, Int>) {
        updateStats(statStages, opponentStatRoot, opponentStatChanges)
    }

    /**
     * Updates our stat stages
     */
    fun updateOurStats(statStages: Map<StatType, Int>) {
        updateStats(statStages, ourStatRoot, ourStatChanges)
    }

    private fun updateStats(
        statStages: Map<StatType, Int>,
        statRoot: VisTable,
        statChangeTableMap: MutableMap<StatType, StatChangeTable>
    ) {
        // The root is emptied first and refilled below, so only stats present in statStages are
        // shown; a cached badge for a stat missing from the map stays cached but is not re-added.
        statRoot.clear()
        for ((statType, stage) in statStages) {
            if (statChangeTableMap.containsKey(statType)) {
                // Stage 0 means back to neutral: the badge is detached from its parent and
                // forgotten.
                if (stage == 0) {
                    statChangeTableMap[statType]!!.remove()
                    statChangeTableMap.remove(statType)
                } else {
                    statChangeTableMap[statType]!!.updateStatStage(stage)
                }
            } else if (stage != 0) {
                val statChangeTable = StatChangeTable(statType, stage)
                statChangeTableMap[statType] = statChangeTable
            }
            statChangeTableMap[statType]?.apply {
                statRoot.add(this).expandY().top()
                // A row break follows the third badge, so five badges lay out as three on the
                // first row and two on the second.
                if (statRoot.children.size == 3) {
                    statRoot.row()
                }
            }
        }
    }

    /**
     * Clears all stat changes from the opponent.
     */
    fun clearOpponentStats() {
        // Dropping the cache as well as the table means later updates build new badges instead of
        // reusing old ones.
        opponentStatChanges.clear()
        opponentStatRoot.clear()
    }

    /**
     * Clears all stat changes from the player.
     */
    fun clearOurStats() {
        ourStatChanges.clear()
        ourStatRoot.clear()
    }


    private class StatChangeTable(
        val statType: StatType,
        var statStage: Int,
    ) : VisTable() {
        /**
         * The label is created once from the constructor's stage; later stage changes only reset
         * its text.
         */
        private val stageText: VisLabel = UIUtils.getLabel(
            getStatText(),
            "assets/ui/font/tc_fonts/tc_default_small.ttf",
            Color.WHITE
        )

        init {
            updateContent()
            updateContent()
        }

        /**
         * For stage -2 on SP_ATK this gives "-2x Sp. Atk".
         */
        private fun getStatText() = "${statStage}x ${statType.readableName()}"

        fun updateStatStage(statStage: Int) {
            this.statStage = statStage
            stageText.setText(getStatText())
        }

        private fun updateContent() {
            clear()
            // Negative stages get the debuff background, while zero and positive stages get the
            // buff one.
            background = if (statStage < 0) {
                V2BattleAtlas.getRegion("pokemon_stats_debuff")
            } else {
                V2BattleAtlas.getRegion("pokemon_stats_buff")
            }
            add(stageText).expandX().center()
        }

        private fun StatType.readableName(): String =
            when (this) {
                StatType.BASE_HP -> "HP"
                StatType.ATK -> "Atk"
                StatType.SP_ATK -> "Sp. Atk"
                StatType.DEF -> "Def"
                StatType.SP_DEF -> "Sp. Def"
                StatType.SPEED -> "Speed"
                StatType.ACCURACCY -> "Acc."
                StatType.EVASION -> "Eva"
                StatType.NONE -> "NA"
            }
    }
}
