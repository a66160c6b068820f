/*
 * Maps IV reset failure ids to constants with prefixed locale keys.
 */
package com.jalvera.common.stats

enum class IVResetFailureCodes(val id: Int, localeKey: String) {
    UNKNOW(-1, "iv_unknown")
    ;

    /**
     * Prefixes the constructor key, so UNKNOW yields "iv_assign_error_iv_unknown".
     */
    val localeKey = "iv_assign_error_${localeKey}"

    companion object {
        private val lookUp = values().associateBy(IVResetFailureCodes::id)

        @JvmStatic
        fun getById(id: Int): IVResetFailureCodes {
            // Any unmatched id falls back to UNKNOW.
            return lookUp[id] ?: UNKNOW
        }
    }

}
