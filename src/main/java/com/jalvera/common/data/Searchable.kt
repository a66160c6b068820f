/*
 * Describes a named, identified search entry of one of two kinds, Pokémon or item, which can
 * report whether it matches a given kind.
 */
package com.jalvera.common.data

import java.util.Arrays

interface Searchable {
    val name: String
    val readableName: String
    val type: SearchableType
    val id: Long

    fun matches(searchableType: SearchableType): Boolean

    enum class SearchableType {
        POKEMON, ITEM;

        companion object {
            @JvmStatic
            fun fromString(searchableType: String): SearchableType {
                // The match ignores case, so "item" and "Item" both give ITEM; any other text
                // throws.
                return Arrays.stream(SearchableType.values())
                    .filter { it.name.equals(searchableType, true) }
                    .findFirst()
                    .orElseThrow { IllegalArgumentException("Cannot find value for type $searchableType") }
            }
        }
    }
}
