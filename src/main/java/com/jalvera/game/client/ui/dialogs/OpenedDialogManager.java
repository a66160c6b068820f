/*
 * Declares an empty class with no fields or methods.
 */
package com.jalvera.game.client.ui.dialogs;

public class OpenedDialogManager {
    
    
}
