/*
 * A callback that is told when the mobile control type or the hide-UI-on-movement setting changes.
 */
package com.jalvera.game.client.ui.dialogs.settings;

public interface MobileControlChangeListener {
    void onMobileControlTypeChanged(String controlType);
    
    void onHideUIOnMovementChanged(boolean hideUIOnMovement);
}
