/*
 * Names the failures a trainer card paperdoll change can report, each tied to an error code and a
 * message key, with a reverse lookup from code.
 */
package com.jalvera.common.trainercard;

public enum TrainerCardPaperdollFailures {
    INVALID_ITEM(0, "invalid_Item"),
    ITEM_DOESNT_EXISTS(1, "item_doesnt_exists"),
    INVALID_GENDER(2, "invalid_gender");

    private final int errorCode;

    private final String messageKey;

    TrainerCardPaperdollFailures(int errorCode, String messageKey) {
        this.errorCode = errorCode;
        this.messageKey = messageKey;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessageKey() {
        return messageKey;
    }

    /**
     * Linear scan over the three constants; codes outside 0 to 2 throw IllegalArgumentException
     * instead of returning a default.
     */
    public static TrainerCardPaperdollFailures fromErrorCode(int errorCode) {
        for (TrainerCardPaperdollFailures failure : TrainerCardPaperdollFailures.values()) {
            if (failure.errorCode == errorCode) {
                return failure;
            }
        }
        throw new IllegalArgumentException("No failure with error code " + errorCode);
    }
}
