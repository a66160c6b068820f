/*
 * Accepts messages of at most 250 UTF-16 chars; 251 fails and null throws.
 */
package com.jalvera.common.chat;

public class ChatMessageLengthFilter {

    public static final int CHAR_LIMIT = 250;

    private ChatMessageLengthFilter() {

    }

    public static boolean shouldPass(final String message) {
        return message.length() <= CHAR_LIMIT;
    }
}
