/*
 * Shared IV bounds for one stat and for a total.
 */
package com.jalvera.common.stats

const val IV = "IV"
const val MAX_IV_PER_STAT = 31
const val MIN_IV_PER_STAT = 0
const val MAX_POSSIBLE_TOTAL_IVS = 186
