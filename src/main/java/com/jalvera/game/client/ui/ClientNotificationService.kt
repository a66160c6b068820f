/*
 * Sends notification text to the chat dialog as a system message, to a toast popup, or to both,
 * depending on which method is called. An optional colour affects only the chat line.
 */
package com.jalvera.game.client.ui

import com.badlogic.gdx.graphics.Color
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog
import com.jalvera.game.client.ui.dialogs.hud.Toaster
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ClientNotificationService @Inject constructor() {

    /**
     * The toaster is fetched once, when the service is constructed.
     */
    private val toaster: Toaster = Toaster.getUnsafeInstance()


    /**
     * The chat dialog is resolved through ClientModule on the first chat call rather than at
     * construction.
     */
    private val chatDialog: ChatDialog by lazy { ClientModule.getChatDialog() }

    fun showNotification(message: String) {
        chatDialog.addSystemMessage(message)
        toaster.showMessageToast(message)
    }

    /**
     * The colour is applied only to the chat message; the toast shows the same text without it.
     */
    fun showNotification(message: String, color: Color) {
        chatDialog.addSystemMessage(message, color)
        toaster.showMessageToast(message)
    }

    fun showToast(message: String) {
        toaster.showMessageToast(message)
    }

    fun showChatNotification(message: String) {
        chatDialog.addSystemMessage(message)
    }

    fun showChatNotification(message: String, color: Color) {
        chatDialog.addSystemMessage(message, color)
    }
}
