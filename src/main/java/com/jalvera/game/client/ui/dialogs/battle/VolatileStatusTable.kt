/*
 * Shows one icon for each volatile status a battler currently has, layering each status's own
 * table on top of the others in a single Stack that fills this table. The activeStatuses map ties
 * each displayed status to its table, so update can compare it with the battler's status list,
 * calling addStatus for new entries and removeStatus for ones that have gone.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.game.client.battle.UIBattler
import com.jalvera.game.client.entity.pokemon.enums.StatusEffect
import com.jalvera.game.client.ui.dialogs.UIUtils

import java.util.EnumMap
import java.util.Locale

class VolatileStatusTable : VisTable() {
    /**
     * Keyed by the enum rather than by the network type, so every network status without its own
     * entry maps to UNKNOWN and they all share one slot.
     */
    private val activeStatuses: MutableMap<VolatileStatus, VisTable> = EnumMap(VolatileStatus::class.java)
    private val contentStack = Stack()

    init {
        add(contentStack).expand().fill()
    }

    private fun addStatus(status: NetworkMessage.MiscStatusType) {
        val table = VisTable()
        table.bottom()

        if (VolatileStatus.hasAssetFor(status)) {
            val statusImage = VisImage(VolatileStatus.get(status).getRegion())
            statusImage.color.a = 0.7f
            table.add(statusImage).width(40f).height(40f).padRight(30f).row()
        }
        // This empty 45-high row keeps the bottom-aligned icon above the table's lower edge; it is
        // added even when no icon is.
        table.add().height(45f)

        contentStack.add(table)
        activeStatuses[VolatileStatus.get(status)] = table
    }

    private fun removeStatus(status: NetworkMessage.MiscStatusType) {
        // Detaches the sub-table from the Stack before dropping it from the map, so the icon also
        // disappears from the screen.
        activeStatuses[VolatileStatus.get(status)]?.remove()
        activeStatuses.remove(VolatileStatus.get(status))
    }

    /**
     * Syncs the displayed volatile statuses with the battler's: adds the ones that became active and removes the
     * ones that are no longer active.
     */
    fun update(pokemon: UIBattler) {
        for (statusEffect in pokemon.volatileStatusEffect) {
            if (!activeStatuses.containsKey(VolatileStatus.get(statusEffect.status))) {
                addStatus(statusEffect.status)
            }
        }

        // Remove statuses that are no longer active from UI
        for (entry in activeStatuses) {
            if (!pokemon.volatileStatusEffect.contains(StatusEffect.getStatusEffect(entry.key.status))) {
                removeStatus(entry.key.status)
            }
        }
    }

    enum class VolatileStatus(val status: NetworkMessage.MiscStatusType) {
        UNKNOWN(NetworkMessage.MiscStatusType.No_Status),
        LeechSeed(NetworkMessage.MiscStatusType.Leech_Seed);

        fun getRegion(): TextureRegion {
            // The path is built from the enum constant's name and lowercased, e.g. LeechSeed gives
            // assets/ui/battle/hazards/leechseed.png.
            val s = "assets/ui/battle/hazards/$name.png".lowercase(Locale.ENGLISH)
            return UIUtils.loadAndCacheDirectTextureRegion(s)
        }

        companion object {
            private val lookup = entries.associateBy(VolatileStatus::status)

            fun get(status: NetworkMessage.MiscStatusType): VolatileStatus {
                return lookup.getOrDefault(status, UNKNOWN)
            }

            fun hasAssetFor(status: NetworkMessage.MiscStatusType) = lookup.contains(status)
        }
    }
}
