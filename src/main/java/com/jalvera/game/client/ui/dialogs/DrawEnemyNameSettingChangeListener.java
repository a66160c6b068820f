/*
 * Callback for when the enemy-name display setting is toggled.
 */
package com.jalvera.game.client.ui.dialogs;

public interface DrawEnemyNameSettingChangeListener {
    void toggleEnemyNameHUD(boolean checked);
}
