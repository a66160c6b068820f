/*
 * Callback that receives the ServerCriteria chosen in an editor dialog.
 */
package com.jalvera.game.client.ui.dialogs.editor;

interface SaveListener {

    void save(ServerCriteria criteria);

}
