/*
 * Looks up expedition modifiers by key in two maps, one for prefixes and one for suffixes. Each
 * entry becomes a ModifierInfo holding its type and the entry's name and description. If a key is
 * in both maps, getModifierData returns the prefix. getAllModifierData returns the suffix, because
 * suffixes are written last.
 */
package com.jalvera.game.client.assets

import com.jalvera.common.expeditions.PrefixData
import com.jalvera.common.expeditions.SuffixData

class ExpeditionModifierDataWrapper(
    private val prefixData: Map<String, PrefixData>,
    private val suffixData: Map<String, SuffixData>
) {

    /**
     * An unknown "Foo" returns ModifierInfo(PREFIX, "Foo", "Foo"), so call hasModifier first when
     * an unknown key must be told apart from a real prefix.
     */
    fun getModifierData(modifierName: String): ModifierInfo {
        // Check prefixes first
        prefixData[modifierName]?.let { prefix ->
            return ModifierInfo(ModifierType.PREFIX, prefix.name, prefix.description)
        }

        // Check suffixes
        suffixData[modifierName]?.let { suffix ->
            return ModifierInfo(ModifierType.SUFFIX, suffix.name, suffix.description)
        }

        // Fallback: unknown modifier is reported as a prefix named after itself
        return ModifierInfo(ModifierType.PREFIX, modifierName, modifierName)
    }

    fun hasModifier(modifierName: String): Boolean {
        return prefixData.containsKey(modifierName) || suffixData.containsKey(modifierName)
    }

    fun getAllModifierNames(): Set<String> {
        // This is a set union, so a key in both maps appears once.
        return prefixData.keys + suffixData.keys
    }

    fun getAllModifierData(): Map<String, ModifierInfo> {
        val result = mutableMapOf<String, ModifierInfo>()

        prefixData.forEach { (key, prefix) ->
            result[key] = ModifierInfo(ModifierType.PREFIX, prefix.name, prefix.description)
        }

        suffixData.forEach { (key, suffix) ->
            result[key] = ModifierInfo(ModifierType.SUFFIX, suffix.name, suffix.description)
        }

        return result
    }

    fun getAllPrefixData(): Map<String, PrefixData> {
        // Returns the map given to the constructor itself, not a copy.
        return prefixData
    }

    fun getAllSuffixData(): Map<String, SuffixData> {
        return suffixData
    }

    data class ModifierInfo(
        val type: ModifierType,
        val name: String,
        val description: String
    )

    enum class ModifierType {
        PREFIX, SUFFIX
    }
}
