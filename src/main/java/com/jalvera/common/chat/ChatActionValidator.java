/*
 * Static checks on chat input.
 */
package com.jalvera.common.chat;

import org.apache.commons.lang3.StringUtils;

public class ChatActionValidator {

    private ChatActionValidator() {}

    /**
     * Accepts non-blank names of 4 to 13 characters; 14 fails.
     */
    public static boolean isValidChannelName(String channelName) {
        return StringUtils.isNotBlank(channelName) && channelName.length() >= 4 && channelName.length() < 14;
    }

    /**
     * Exactly four characters; null throws.
     */
    public static boolean isValidPasscode(String passcode) {
        return passcode.length() == 4;
    }
}
