/*
 * Copies StatType-keyed maps into new EnumMaps.
 */
package com.jalvera.common.utils

import com.jalvera.common.data.StatType
import java.util.EnumMap

fun <V> Map<StatType, V>.toMutableStatTypeMap(): EnumMap<StatType, V> {
    // EnumMap(Map) rejects an empty non-EnumMap source, so empty input supplies the key class
    // instead.
    return if (isEmpty()) EnumMap(StatType::class.java) else EnumMap(this)
}

fun <V> Map<StatType, V>.toImmutableStatTypeMap(): Map<StatType, V> {
    return toMutableStatTypeMap()
}
