/*
 * Shows item and ability popups for a battle as a row of cells in this table, driven by added and
 * removed network messages. Each added entry is wrapped in a Container and stored in a map, keyed
 * by item id (Int) or ability name (String), so a later removal message can find and detach that
 * exact cell. clear() empties both the map and the table, so removals that arrive afterwards find
 * nothing and do nothing.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.util.setTooltip
import com.jalvera.game.client.util.toShadowPBOLabel

class ItemOrAbilityPopupTable : VisTable() {

    /**
     * Int ids and String names share one map; a boxed Int never equals a String, so an item and an
     * ability cannot collide.
     */
    private val itemOrAbilityToContainer = mutableMapOf<Any, Container<Actor>>()

    init {
        // Every cell gets 1 pixel of padding on each side.
        defaults().pad(1f) // Adds padding between each row/column
    }

    fun initFake() {

    }

    fun handleItemOrAbilityPopupAddedMessage(message: NetworkProtocolV2.NetworkMessageV2.BattleItemOrAbilityPopupAddedMessage) {
        // The item id is checked first; if a message carries neither field, nothing is added.
        if (message.hasItemId()) {
            val itemId = message.itemId
            addItemToContainer(itemId)
        } else if (message.hasAbilityName()) {
            val abilityName = message.abilityName
            addAbilityToContainer(abilityName)
        }
    }

    fun handleItemOrAbilityPopupRemovedMessage(message: NetworkProtocolV2.NetworkMessageV2.BattleItemOrAbilityPopupRemovedMessage) {
        if (message.hasItemId()) {
            val itemId = message.itemId
            // The container is detached from the table before its map entry is dropped; for an
            // unknown key the safe call makes both steps no-ops.
            itemOrAbilityToContainer[itemId]?.remove()
            itemOrAbilityToContainer.remove(itemId)
        } else if (message.hasAbilityName()) {
            val abilityName = message.abilityName
            itemOrAbilityToContainer[abilityName]?.remove()
            itemOrAbilityToContainer.remove(abilityName)
        }
    }

    private fun addItemToContainer(itemId: Int) {
        val itemImage = ItemUIUtils.getItemIcon(itemId)
        val icon = VisImage(itemImage)
        // The icon is wrapped in a Container so the tooltip and the table cell share one actor
        // that can later be removed.
        itemOrAbilityToContainer[itemId] = Container<Actor>(icon)
        ItemUIUtils.addItemTooltip(itemId, itemOrAbilityToContainer[itemId])
        add(itemOrAbilityToContainer[itemId])
    }

    private fun addAbilityToContainer(abilityName: String) {
        val translatedAbilityName = PokemonUIUtils.getTranslatedAbilityName(abilityName)

        // Abilities are shown as a translated label on the ability popup background, with the
        // translated description as the tooltip.
        itemOrAbilityToContainer[abilityName] = Container<Actor>().apply {
            background = V2BattleAtlas.getRegion("ability_popup_bg")
            val labelGame = translatedAbilityName.toShadowPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12)
            actor = labelGame
            setTooltip(PokemonUIUtils.getTranslatedAbilityDescription(abilityName), true)
        }
        add(itemOrAbilityToContainer[abilityName])
    }

    override fun clear() {
        // Detaching every tracked container before the map is cleared means no stale key remains
        // to match a later removal message.
        itemOrAbilityToContainer.forEach {
            it.value.remove()
        }
        itemOrAbilityToContainer.clear()
        super.clear()
    }
}
