/*
 * Lists the reasons a move-learn request can be refused, each pairing a numeric code with a locale
 * key for the message, and maps a code back to its constant.
 */
package com.jalvera.common.moves;

public enum MoveLearnViolation {
    MOVE_EXISTS(0, "move_already_learn_by_pokemon"),
    MOVE_BUGGED(1, "move_bugged"),
    INVALID_MOVE_INPUT(2, "invalid_move_input"),
    INVALID_POKEMON_SLOT(3, "invalid_pokemon_slot");

    private final int errorCode;

    private final String localeKey;

    MoveLearnViolation(int errorCode, String localeKey) {
        this.errorCode = errorCode;
        this.localeKey = localeKey;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getLocaleKey() {
        return localeKey;
    }

    /**
     * Scans values() in declaration order; only codes 0 to 3 resolve, and any other code, such as
     * 4, throws IllegalArgumentException rather than returning null.
     */
    public static MoveLearnViolation fromCode(int errorCode) {
        for (MoveLearnViolation moveLearnViolation : values()) {
            if (moveLearnViolation.errorCode == errorCode) {
                return moveLearnViolation;
            }
        }
        throw new IllegalArgumentException("No violation with error code " + errorCode);
    }
}
