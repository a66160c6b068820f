/*
 * Lists the ways an account update can fail, each paired with a fixed integer code.
 */
package com.jalvera.common.account

enum class AccountUpdateError(val code: Int) {
    WRONG_PASSWORD(1),
    INVALID_EMAIL(2),
    EMAIL_EXISTS(3),
    WEAK_PASSWORD(4),
    NO_CHANGES(5),
    INTERNAL_ERROR(6),
    RATE_LIMITED(7),
    EMAIL_SEND_FAILED(8),
    CODE_NOT_FOUND(9),
    CODE_EXPIRED(10),
    INVALID_CODE(11);

    companion object {
        /**
         * Scans the entries one by one, and an unknown code returns null instead of throwing.
         */
        fun fromCode(code: Int): AccountUpdateError? = entries.find { it.code == code }
    }
}
