/*
 * Lists channel action failures, each with a numeric code and a message key; byCode turns a code
 * back into its constant through a map built when the enum loads.
 */
package com.jalvera.common.chat;

import java.util.HashMap;
import java.util.Map;

public enum ChannelActionFailureType {
    UNDEFINED(-1, "undefined"),
    MEMBER_NOT_IN_CHANNEL(1, "member_not_in_channel"),
    MEMBER_ALREADY_MUTED(2, "member_already_muted"),
    MEMBER_NOT_MUTED(3, "member_not_muted"),
    PROTECTED_CHANNEL(4, "protected_channel"),
    ALREADY_IN_CHANNEL(5, "already_in_channel"),
    INVALID_PASSCODE(6, "invalid_passcode"),
    NOT_ADMIN(7, "not_admin"),
    CHANNEL_DOES_NOT_EXIST(8, "channel_does_not_exist"),
    ACTIONING_ADMIN(9, "actioning_admin");

    static final Map<Integer, ChannelActionFailureType> VIOLATION_MAP;

    static {
        final Map<Integer, ChannelActionFailureType> tempMap = new HashMap<>();
        for (final ChannelActionFailureType channelActionFailureType : ChannelActionFailureType.values()) {
            if (tempMap.put(channelActionFailureType.getCode(), channelActionFailureType) != null) {
                throw new IllegalStateException("Duplicate key");
            }
        }
        VIOLATION_MAP = tempMap;
    }

    private final int code;
    private final String messageKey;

    ChannelActionFailureType(int code, String messageKey) {
        this.code = code;
        this.messageKey = messageKey;
    }

    public int getCode() {
        return code;
    }

    public String getMessageKey() {
        return messageKey;
    }

    /**
     * Unknown codes fall back to UNDEFINED, e.g. byCode(42); byCode(-1) also gives UNDEFINED.
     */
    public static ChannelActionFailureType byCode(int code) {
        return VIOLATION_MAP.getOrDefault(code, UNDEFINED);
    }
}
