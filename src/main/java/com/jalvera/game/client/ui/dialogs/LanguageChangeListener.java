package com.jalvera.game.client.ui.dialogs;

/**
 * Receives the new language whenever the game language changes.
 */
public interface LanguageChangeListener {
    void notifyLanguageChanged(String language);
}
