/*
 * Enumerates EV allocation failures, each pairing an integer code with an error key, and maps a
 * numeric code back to its reason.
 */
package com.jalvera.common.stats

enum class EVAllocationFailureReason(val code: Int, val errorKey: String) {
    UNDEFINED(0, "undefined"),
    NOT_ENOUGH_UNASSIGNED_EVS(1, "not_enough_unassigned_evs"),
    MAX_EV_ON_POKEMON(2, "max_ev_on_pokemon"),
    NEGATIVE_ASSIGNED_EVS(3, "negative_evs"),
    MAX_EV_ASSIGNED_ON_STAT(4, "max_ev_assigned_on_stat"),
    EMPTY_INPUT(5, "empty_ev_input"),
    INVALID_STAT_TYPE(6, "invalid_stat_type_input"),
    ALLOCATION_WILL_CROSS_MAX_EVS(7, "max_ev_allocation_will_exceed")

    ;

    companion object {
        @JvmStatic
        fun getFailureReason(code: Int): EVAllocationFailureReason {
            for (reason in values()) {
                if (reason.code == code) {
                    return reason
                }
            }
            // Unknown codes, e.g. 99, fall back to UNDEFINED instead of throwing.
            return UNDEFINED
        }
    }

}
