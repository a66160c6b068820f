/*
 * Holds one pass's item id, pass type and inclusive date range.
 */
package com.jalvera.common.pass

import org.joda.time.LocalDate

data class GamePassMetadata(
    val itemId: Int,
    val passType: GamePassType,
    val startDateInclusive: LocalDate,
    val endDateInclusive: LocalDate,
)
