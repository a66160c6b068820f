package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.Gdx
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class QuickAccessService @Inject constructor() {

    companion object {
        private const val QUICK_ACCESS_SLOT_TEMPLATE = "quick_access_%d"
        const val NO_ITEM_ID = -1
        private const val MAX_SLOT_INDEX = 10

        /**
         * Keys run from "quick_access_0" to "quick_access_10"; slot 10 is read at startup but
         * never writable.
         */
        val slotToKeyMap = getSlotKeyMap()

        private fun getSlotKeyMap(): Map<Int, String> = (0..10).associateWith { QUICK_ACCESS_SLOT_TEMPLATE.format(it) }
    }

    data class QuickAccessResult(val success: Boolean, val failureReason: String? = null)

    private val quickAccessCache: MutableMap<String, Int>

    init {
        val preferences = Gdx.app.getPreferences("PokemonBlazeOnline")
        /**
         * Every slot gets a cache entry, with -1 (NO_ITEM_ID) where the preference is unset.
         */
        quickAccessCache = slotToKeyMap.values.associateWith { preferences.getInteger(it, -1) }.toMutableMap()
    }

    fun addItemToQuickAccess(itemId: Int, slot: Int): QuickAccessResult {
        // Validate slot (0-9) and return error if invalid
        if (slot < 0 || slot >= MAX_SLOT_INDEX) {
            return QuickAccessResult(false, "invalid_slot")
        }

        val keyForQuickAccess = slotToKeyMap[slot] ?: throw IllegalStateException("Should not happen. Slot number $slot")
        val preferences = Gdx.app.getPreferences("PokemonBlazeOnline")
        preferences.putInteger(keyForQuickAccess, itemId)
        // Flushed immediately so the assignment persists even if the client closes before the next
        // save.
        preferences.flush()
        quickAccessCache[keyForQuickAccess] = itemId
        return QuickAccessResult(true)
    }

    fun removeFromSlot(slot: Int) {
        // Validate slot (0-9)
        if (slot < 0 || slot >= MAX_SLOT_INDEX) {
            // Out-of-range slots are ignored silently here, unlike get, which throws.
            return
        }
        val keyForQuickAccess = slotToKeyMap[slot] ?: throw IllegalStateException("Should not happen. Slot number $slot")

        val preferences = Gdx.app.getPreferences("PokemonBlazeOnline")
        preferences.remove(keyForQuickAccess)
        preferences.flush()
        // The cache keeps the key with NO_ITEM_ID instead of dropping it, matching the -1 default
        // loaded at startup.
        quickAccessCache[keyForQuickAccess] = NO_ITEM_ID
    }

    /**
     * Retrieves the item ID assigned to a specific quick access slot.
     *
     * @param slot The quick access slot index (0-9)
     * @return The item ID assigned to the slot, or null if no item is assigned
     * @throws IllegalStateException if the slot index is out of range
     */
    fun get(slot: Int): Int? {
        // Validate slot index (0-9)
        if (slot < 0 || slot >= MAX_SLOT_INDEX) {
            throw IllegalStateException("Invalid slot $slot")
        }
        val quickAccessIdForSlot =
            quickAccessCache[slotToKeyMap[slot]]

        if (quickAccessIdForSlot != NO_ITEM_ID) {
            return quickAccessIdForSlot
        }
        return null
    }

    /**
     * Returns assigned ids in cache order, skipping empty slots, so positions do not map to slot
     * numbers.
     */
    fun getAllQuickAccessItems(): IntArray = quickAccessCache.values.filter { it != NO_ITEM_ID }.toIntArray()
}
