/*
 * Fans mobile control setting changes out to every registered listener: callers notify this single
 * object, which implements the same listener interface and forwards each call to all the listeners
 * it holds.
 */
package com.jalvera.game.client.ui.dialogs;

import com.jalvera.game.client.ui.dialogs.settings.MobileControlChangeListener;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MobileControlChangeListenerRegistrar implements MobileControlChangeListener {

    /**
     * A HashSet, so registering an equal listener twice keeps one copy, and delivery order is
     * unspecified.
     */
    private final Set<MobileControlChangeListener> mobileControlChangeListeners = new HashSet<>();

    @Inject
    public MobileControlChangeListenerRegistrar() {}

    public void register(final MobileControlChangeListener mobileControlChangeListener) {
        mobileControlChangeListeners.add(mobileControlChangeListener);
    }

    @Override
    public void onMobileControlTypeChanged(String controlType) {
        for (final MobileControlChangeListener mobileControlChangeListener : mobileControlChangeListeners) {
            mobileControlChangeListener.onMobileControlTypeChanged(controlType);
        }
    }

    @Override
    public void onHideUIOnMovementChanged(boolean hideUIOnMovement) {
        for (final MobileControlChangeListener mobileControlChangeListener : mobileControlChangeListeners) {
            mobileControlChangeListener.onHideUIOnMovementChanged(hideUIOnMovement);
        }
    }

}
