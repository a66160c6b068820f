/*
 * Crew logo categories whose toString gives a display label, while valueOf still expects the
 * constant name.
 */
package com.jalvera.common.data

enum class CrewLogoCategory {
    BASIC {
        override fun toString(): String {
            return "Basic"
        }
    }, CREW_SHOP {
        override fun toString(): String {
            return "Crew Shop"
        }
    }, PREMIUM {
        override fun toString(): String {
            return "Premium"
        }
    }
}
