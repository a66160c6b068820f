/*
 * Callback that receives the new checked state of the NPC-name setting.
 */
package com.jalvera.game.client.ui.dialogs;

public interface DrawNpcNameSettingChangeListener {
    void changed(boolean checked);
}
