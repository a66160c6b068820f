/*
 * Shared EV limits; `getPossibleAssignableEvsOnStat` caps a single stat at `MAX_EV_PER_STAT`.
 */
package com.jalvera.common.stats

const val EV = "EV"
const val MAX_EV_PER_STAT = 252
const val MAX_ALLOCATED_EVS_PER_POKEMON = 510

const val MAX_ALLOCATED_AND_UNALLOCATED_EVS_PER_POKEMON = 756
