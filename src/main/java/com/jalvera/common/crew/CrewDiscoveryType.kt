/*
 * Defines the three discovery settings a crew can take.
 */
package com.jalvera.common.crew

enum class CrewDiscoveryType {
    PRIVATE,
    APPLY,
    OPEN_TO_ALL
}
