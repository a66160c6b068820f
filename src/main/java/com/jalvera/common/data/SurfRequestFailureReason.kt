/*
 * Maps integer surf failure codes to reasons with locale keys, defaulting unmatched codes to
 * UNKNOWN.
 */
package com.jalvera.common.data

enum class SurfRequestFailureReason(val code: Int, val localeKey: String) {
    UNKNOWN(-1, "surf_failure_unknown"),
    NOT_A_SURF_TILE(1, "surf_failure_not_surf_tile"),
    ALREADY_SURFING(2, "surf_failure_already_surfing"),
    SERVER_ERROR(3, "surf_failure_server_error"),
    NOT_SURFING(4, "surf_removal_failure_not_surfing"),
    SURF_TILE(5, "surf_removal_surf_tile"),
    INSUFFICIENT_BADGES(6, "insufficient_badges");

    companion object {
        /**
         * Built once from all entries keyed by code, so codes must stay unique; for example, code
         * 0 matches nothing and returns UNKNOWN.
         */
        private val lookup = values().associateBy { it.code }

        @JvmStatic
        fun getSurfRequestFailure(code: Int) = lookup[code] ?: UNKNOWN
    }
}
