/*
 * Callbacks for chat setting changes: font family, font size and auto-scroll.
 */
package com.jalvera.game.client.ui.dialogs.chat;

public interface ChatSettingsChangeListener {
    void updateChatFont(final String fontFamily);
    void updateChatFontSize(final int fontSize);
    void updateAutoScroll(final boolean autoScroll);
}
