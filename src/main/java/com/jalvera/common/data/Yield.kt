/*
 * Pairs a stat type with the EV amount it yields.
 */
package com.jalvera.common.data

data class Yield(val statType: StatType, val ev: Int)
