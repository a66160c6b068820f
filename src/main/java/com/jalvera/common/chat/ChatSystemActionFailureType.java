/*
 * Turns a failure code from a channel create or delete into a constant; the lookup table is filled
 * once, when the enum class loads.
 */
package com.jalvera.common.chat;

import java.util.HashMap;
import java.util.Map;

/**
 * Why creating or deleting a chat channel failed. Codes map to constants through byCode, which
 * falls back to UNDEFINED; the message key is a locale key.
 */
public enum ChatSystemActionFailureType {
    UNDEFINED(-1, "undefined"),
    INVALID_CHANNEL_NAME(1, "invalid_channel_name"),
    INVALID_PASSCODE(2, "invalid_passcode"),
    CHANNEL_ALREADY_EXISTS(3, "channel_already_exists"),
    CHANNEL_DOES_NOT_EXIST(4, "channel_does_not_exist"),
    NOT_ADMIN(5, "not_admin");

    /**
     * Declared before the static block, so the map exists when the block fills it; the block runs
     * after all constants are built, so values() is complete by then.
     */
    private static final Map<Integer, ChatSystemActionFailureType> BY_CODE = new HashMap<>();

    static {
        for (final ChatSystemActionFailureType type : values()) {
            BY_CODE.put(type.code, type);
        }
    }

    private final int code;
    private final String messageKey;

    ChatSystemActionFailureType(int code, String messageKey) {
        this.code = code;
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public static ChatSystemActionFailureType byCode(int code) {
        return BY_CODE.getOrDefault(code, UNDEFINED);
    }
}
