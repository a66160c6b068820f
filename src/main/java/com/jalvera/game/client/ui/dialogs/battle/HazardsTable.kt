/*
 * Draws entry hazards by placing small image tables inside a Stack. Every child of the Stack fills
 * the same area, and each table's own alignment and padding decide where its icon appears.
 * addHazard maps a network field effect to a Hazard, builds a table for the next layer and records
 * it in activeHazards. removeHazard takes every recorded table for that hazard off the stack and
 * drops the entry. The size of each recorded list is the only layer count kept, so it alone
 * decides where the next icon goes.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleFieldEffect
import com.jalvera.game.client.ui.dialogs.UIUtils
import java.util.EnumMap

class HazardsTable : VisTable() {
    /**
     * For each hazard, holds the tables now on the stack in the order they were added.
     */
    private val activeHazards = EnumMap<Hazard, MutableList<VisTable>>(Hazard::class.java)
    private val contentStack = Stack()

    init {
        // The Stack fills this table, so hazard tables can align against its edges.
        add(contentStack).expand().fill()
    }

    fun addHazard(effect: BattleFieldEffect) {
        val hazard: Hazard = Hazard.get(effect)
        when (hazard) {
            Hazard.Spikes -> {
                val spikes: Image = VisImage(Hazard.getRegion("spike"))
                val spikesTable = VisTable()
                val currentHazard: MutableList<VisTable>? = activeHazards[hazard]
                // The number of recorded tables picks the next position. With 1 recorded, the
                // second layer goes 40 right and 20 up. With 2, the third layer goes 60 right on
                // the bottom edge. With 3 or more, no branch matches and nothing is drawn or
                // recorded.
                if (currentHazard != null && !currentHazard.isEmpty()) {
                    if (currentHazard.size == 1) {
                        spikesTable.bottom().left().padLeft(40f).padBottom(20f)
                        spikesTable.add(spikes).width(32f).height(32f).row()
                        contentStack.add(spikesTable)

                        currentHazard.add(spikesTable)
                    } else if (currentHazard.size == 2) {
                        spikesTable.bottom().left().padLeft(60f).padBottom(0f)
                        spikesTable.add(spikes).width(32f).height(32f).row()
                        contentStack.add(spikesTable)

                        currentHazard.add(spikesTable)
                    }
                } else {
                    // The first layer sits in the bottom-left corner and starts a new list.
                    spikesTable.bottom().left()
                    spikesTable.add(spikes).width(32f).height(32f).row()
                    contentStack.add(spikesTable)

                    activeHazards.put(hazard, mutableListOf(spikesTable))
                }
            }

            Hazard.StealthRock -> {
                val stealthRock: Image = VisImage(Hazard.getRegion("rock"))
                val stealthRockTable = VisTable()
                // Centred on the bottom, with a 20-high empty row under it that lifts the icon.
                // The entry is set to a list holding only this table.
                stealthRockTable.bottom()
                stealthRockTable.add(stealthRock).width(32f).height(32f).row()
                stealthRockTable.add().height(20f)
                contentStack.add(stealthRockTable)
                activeHazards.put(hazard, mutableListOf(stealthRockTable))
            }

            Hazard.ToxicSpikes -> {
                val spikes: Image = VisImage(Hazard.getRegion("toxic_spike"))
                val spikesTable = VisTable()
                val currentHazard: MutableList<VisTable>? = activeHazards[hazard]
                // Toxic spikes show at most two icons. The first is pushed right by a 60 left pad
                // and raised by a 30 spacer. The second is pushed left by a 60 right pad on a 20
                // spacer. A third call draws nothing.
                if (currentHazard != null && !currentHazard.isEmpty()) {
                    if (currentHazard.size == 1) {
                        spikesTable.bottom()
                        spikesTable.add(spikes).width(32f).height(32f).padRight(60f).row()
                        spikesTable.add().height(20f)
                        contentStack.add(spikesTable)
                        currentHazard.add(spikesTable)
                    }
                } else {
                    spikesTable.bottom()
                    spikesTable.add(spikes).width(32f).height(32f).padLeft(60f).row()
                    spikesTable.add().height(30f)
                    contentStack.add(spikesTable)
                    activeHazards.put(hazard, mutableListOf(spikesTable))
                }
            }

            Hazard.StickyWeb -> {
                val stickyWeb: Image = VisImage(Hazard.getRegion("sticky_web"))
                val stickyWebTable = VisTable()
                // Uses a larger 40x40 icon, pushed left by a 60 right pad and raised by a 45
                // spacer.
                stickyWebTable.bottom()
                stickyWebTable.add(stickyWeb).width(40f).height(40f).padRight(60f).row()
                stickyWebTable.add().height(45f)
                contentStack.add(stickyWebTable)

                activeHazards.put(hazard, mutableListOf(stickyWebTable))
            }
        }
    }

    fun removeHazard(effect: BattleFieldEffect) {
        // A hazard with no recorded tables is skipped. remove() detaches each table from the stack
        // before the entry itself is dropped.
        val list = activeHazards[Hazard.get(effect)]
        if (list != null) {
            for (element in list) {
                element.remove()
            }
        }
        activeHazards.remove(Hazard.get(effect))
    }

    /**
     * max gives the layer cap for each hazard. battleFieldEffect ties each entry to the network
     * enum value it stands for.
     */
    enum class Hazard(val max: Int, val battleFieldEffect: BattleFieldEffect) {
        Spikes(3, BattleFieldEffect.Spikes),
        StealthRock(1, BattleFieldEffect.Stealth_Rock),
        ToxicSpikes(2, BattleFieldEffect.Toxic_Spikes),
        StickyWeb(1, BattleFieldEffect.Sticky_Web);

        companion object {
            /**
             * Reverse map from network effect to hazard, built once from the entries.
             */
            private val lookup: Map<BattleFieldEffect, Hazard> =
                entries.associateBy { it.battleFieldEffect }

            operator fun get(battleFieldEffect: BattleFieldEffect): Hazard {
                // Throws IllegalStateException for any effect without an entry, so addHazard and
                // removeHazard accept only the four listed effects.
                return lookup[battleFieldEffect] ?: error("Unknown hazard $battleFieldEffect")
            }

            /**
             * Resolves a name to a png in the hazards folder, so spike becomes
             * assets/ui/battle/hazards/spike.png.
             */
            fun getRegion(name: String): TextureRegion = UIUtils.loadAndCacheDirectTextureRegion("assets/ui/battle/hazards/${name}.png")
        }

    }
 }
