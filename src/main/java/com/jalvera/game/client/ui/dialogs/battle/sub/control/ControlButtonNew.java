/*
 * A battle control button whose enabling is gated by one flag per AttackLock, with every flag
 * starting false. addLock sets its flag and disables the button at once. enable re-enables only
 * when no flag is set, while removeLock and removeAllLocks just clear flags, so the button stays
 * disabled until enable is next called. disable turns the button off without touching the flags.
 */
package com.jalvera.game.client.ui.dialogs.battle.sub.control;

import com.kotcrab.vis.ui.widget.VisImageButton;
import com.jalvera.common.network.message.NetworkProtocol;

import java.util.EnumMap;
import java.util.Map;

public class ControlButtonNew extends VisImageButton {
    private final Map<NetworkProtocol.NetworkMessage.AttackLock, Boolean> locks = new EnumMap<>(NetworkProtocol.NetworkMessage.AttackLock.class);

    public ControlButtonNew(VisImageButtonStyle style) {
        super(style);
        for (NetworkProtocol.NetworkMessage.AttackLock attackLock : NetworkProtocol.NetworkMessage.AttackLock.values()) {
            locks.put(attackLock, false);
        }
    }

    /**
     * A single set flag leaves the button in its current state.
     */
    public void enable() {
        boolean noMoveLocked = true;
        for (Boolean locked : locks.values()) {
            if (locked) {
                noMoveLocked = false;
                break;
            }
        }
        if (noMoveLocked) {
            setDisabled(false);
        }
    }

    public void addLock(NetworkProtocol.NetworkMessage.AttackLock type) {
        locks.put(type, true);
        setDisabled(true);
    }

    public void removeLock(NetworkProtocol.NetworkMessage.AttackLock type) {
        locks.put(type, false);
    }

    public void disable() {
        setDisabled(true);
    }

    public void removeAllLocks() {
        for (Map.Entry<NetworkProtocol.NetworkMessage.AttackLock, Boolean> entry : locks.entrySet()) {
            entry.setValue(false);
        }
    }
}
