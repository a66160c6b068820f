package com.jalvera.common.pass

import java.util.Locale

enum class GamePassType {
    NONE,
    BASIC,
    PREMIUM;

    companion object {
        private val lookupByName = values().associateBy { it.name.uppercase(Locale.ENGLISH) }

        /**
         * The input must already match the uppercase name exactly.
         */
        fun get(id: String): GamePassType = lookupByName[id] ?: error("No enum with id $id")
    }
}
