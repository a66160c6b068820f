package com.jalvera.game.client.ui.dialogs.speech;

/**
 * Listener for select option dialog impl.
 */
public interface SelectOptionDialogListener {
    /**
     * The index is the chosen option's position.
     */
    void selected(int selectedIndex);
    /**
     * Called when the dialog is dismissed with no option chosen.
     */
    void cancel();
}
