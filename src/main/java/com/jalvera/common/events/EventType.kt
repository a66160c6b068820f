/*
 * Enumerates seasonal events; each entry tests whether a PokemonData form belongs to it and builds
 * that event's form suffix.
 */
package com.jalvera.common.events

import com.jalvera.common.data.PokemonData

enum class EventType(private val baseSuffix: String) {
    HALLOWEEN("H") {
        override fun isFormOfType(x: PokemonData): Boolean {
            return x.isHalloween()
        }
    },
    CHRISTMAS("C") {
        override fun isFormOfType(x: PokemonData): Boolean {
            return x.isChristmas()
        }
    },
    EASTER("E") {
        override fun isFormOfType(x: PokemonData): Boolean {
            return x.isEaster()
        }
    },
    SUMMER("S") {
        override fun isFormOfType(x: PokemonData): Boolean {
            return x.isSummer()
        }
    },
    NONE("NONE") {
        override fun isFormOfType(x: PokemonData): Boolean {
            return false
        }
    };

    /**
     * Compares the id with each entry's ordinal, so reordering entries changes results; ids
     * outside 0..4 return NONE.
     */
    fun getById(id: Int): EventType {
        for (event in entries) {
            if (event.ordinal == id) {
                return event
            }
        }
        return NONE
    }

    abstract fun isFormOfType(x: PokemonData): Boolean

    /**
     * Form 1 gets the bare suffix, so HALLOWEEN gives H and form 3 gives H3.
     */
    fun getSuffixForForm(newFormNumber: Int): String {
        return if (newFormNumber == 1) baseSuffix else baseSuffix + newFormNumber
    }

}
