/*
 * Callback for when the own-name display setting is toggled.
 */
package com.jalvera.game.client.ui.dialogs;

public interface DrawOurNameSettingChangeListener {
    void toggleOutNameHUD(boolean checked);
}
