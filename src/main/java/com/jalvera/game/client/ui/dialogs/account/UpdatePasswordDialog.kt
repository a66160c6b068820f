/*
 * A modal window for changing the account password, with three masked fields, cancel and update
 * buttons, and an error label and a success label. Pressing update runs handleUpdate, which checks
 * the trimmed inputs locally, then locks the form and sends an account update request over TCP.
 * The public handleUpdateResponse unlocks the form and shows the result, and on success clears the
 * fields and fades the window out after two seconds. While open, the window is stored in
 * AccountDialogService.activeUpdatePasswordDialog, and a closing action resets that back to null.
 */
package com.jalvera.game.client.ui.dialogs.account

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Timer
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisTextField
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

class UpdatePasswordDialog(
    stage: Stage,
    mapManager: MapManager
) : PBOWindow(mapManager) {

    /**
     * Assigned inside createButtons, which runs through createContent during init, so it is set
     * before any listener or handleUpdateResponse can read it.
     */
    private lateinit var updateButton: TextButton
    /**
     * True from the moment a request is sent until handleUpdateResponse runs; while true, both
     * buttons ignore clicks.
     */
    private var isLoading = false

    // Services
    private val networkService: NetworkService = ClientModule.getNetworkService()
    private val messageFactory: MessageFactory = ClientModule.getMessageFactory()

    /**
     * These initializers sit above the init block, so the fields exist before init configures them
     * and createContent places them.
     */
    private val currentPasswordField = createStyledTextField()
    private val newPasswordField = createStyledTextField()
    private val confirmPasswordField = createStyledTextField()
    private val errorLabel = "".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.ERROR)
    private val successLabel = "".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.SUCCESS)

    init {
        currentPasswordField.setPasswordMode(true)
        currentPasswordField.setPasswordCharacter('*')
        newPasswordField.setPasswordMode(true)
        newPasswordField.setPasswordCharacter('*')
        confirmPasswordField.setPasswordMode(true)
        confirmPasswordField.setPasswordCharacter('*')

        // Content has to be built before pack, because the window size below comes from its
        // preferred size.
        val content = createContent()

        background = V2UI.getBackgroundForDialogsWithTint()

        add(content).top()
        padTop(12f)

        addCenteredTitleWithCloseButtonCommon(
            LocaleService.COMMON.get("update_password").toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                16,
                V2UI.COLOR_HEADER
            ), -8, 22)
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)
        closeDialogWhenClickedOutside()

        // Lays out the table so the preferred sizes read next match the real content and title.
        pack()

        val minWidth = 350f
        // Takes the widest of three options. For example, content at 300 and title at 200 gives
        // 350 from the floor, while content at 400 gives 420.
        val calculatedWidth = maxOf(
            titleTable.prefWidth,
            content.prefWidth + 20f,
            minWidth
        )
        // The extra 12 matches the padTop set above, so the height covers content, title bar and
        // top padding.
        val calculatedHeight = content.prefHeight + titleTable.prefHeight + 12f

        // Sizing, adding to the stage and centering happen in this order, so centering uses the
        // final size.
        setSize(calculatedWidth, calculatedHeight)
        stage.addActor(this)
        centerWindow()

        // Only one instance is tracked; opening a second one replaces the reference, and closing
        // either one resets it to null.
        AccountDialogService.activeUpdatePasswordDialog = this
        addClosingAction {
            AccountDialogService.activeUpdatePasswordDialog = null
        }
    }

    private fun createStyledTextField(): VisTextField {
        return VisTextField("", V2UI.DEFAULT_TEXT_FIELD_STYLE)
    }

    private fun createContent(): VisTable {
        return VisTable().apply {
            // Empty cells 12 units tall act as spacers between each group of rows.
            add().height(12f).row()

            // Current password field
            currentPasswordField.messageText = LocaleService.COMMON.get("current_password_placeholder")
            currentPasswordField.setPasswordMode(true)
            val currentLabel = LocaleService.COMMON.get("current_password").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                14,
                DialogColors.TEXT_PRIMARY
            )
            add(currentLabel).left().padBottom(6f).row()
            add(currentPasswordField).growX().height(36f).row()

            add().height(12f).row()

            // New password field
            newPasswordField.messageText = LocaleService.COMMON.get("new_password_placeholder")
            newPasswordField.setPasswordMode(true)
            val newLabel = LocaleService.COMMON.get("new_password").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                14,
                DialogColors.TEXT_PRIMARY
            )
            add(newLabel).left().padBottom(6f).row()
            add(newPasswordField).growX().height(36f).row()

            add().height(12f).row()

            // Confirm password field
            confirmPasswordField.messageText = LocaleService.COMMON.get("confirm_password_placeholder")
            confirmPasswordField.setPasswordMode(true)
            val confirmLabel = LocaleService.COMMON.get("confirm_password").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                14,
                DialogColors.TEXT_PRIMARY
            )
            add(confirmLabel).left().padBottom(6f).row()
            add(confirmPasswordField).growX().height(36f).row()

            add().height(12f).row()

            // Messages
            errorLabel.setAlignment(Align.center)
            errorLabel.setWrap(true)
            // Both message labels start hidden; showError and showSuccess make at most one of them
            // visible.
            errorLabel.isVisible = false
            add(errorLabel).growX().center().row()

            successLabel.setAlignment(Align.center)
            successLabel.setWrap(true)
            successLabel.isVisible = false
            add(successLabel).growX().center().row()

            add().height(12f).row()

            add(createButtons()).growX().row()

            add().height(12f).row()
        }
    }

    private fun createButtons(): VisTable {
        return VisTable().apply {
            val cancelButton = V2UI.SquareTextButtonBuilder().apply {
                text = LocaleService.COMMON.get("cancel")
                fontSize = 14
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                fontColor = DialogColors.TEXT_PRIMARY
                tintColor = DialogColors.ERROR
            }.build()

            // This assignment fills the lateinit property that handleUpdate and
            // handleUpdateResponse rely on.
            updateButton = V2UI.SquareTextButtonBuilder().apply {
                text = LocaleService.COMMON.get("update")
                fontSize = 14
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                fontColor = DialogColors.TEXT_PRIMARY
                tintColor = DialogColors.SUCCESS
            }.build()

            cancelButton.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent?, actor: Actor?) {
                    // Cancel is ignored while a request is pending, so the window stays open to
                    // receive the reply.
                    if (!isLoading) {
                        fadeOut()
                    }
                }
            })

            updateButton.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent?, actor: Actor?) {
                    if (!isLoading) {
                        handleUpdate()
                    }
                }
            })

            add(cancelButton).width(80f).height(36f).padRight(8f)
            add(updateButton).width(80f).height(36f).padLeft(8f)
        }
    }

    /**
     * The first failing check wins and stops the request, and all inputs are trimmed first. For
     * example, new "12345" shows the too-short error before the confirm field is checked. New "
     * abc123 " trims to six characters and passes the length check.
     */
    private fun handleUpdate() {
        clearMessages()

        val currentPassword = currentPasswordField.text?.trim()
        val newPassword = newPasswordField.text?.trim()
        val confirmPassword = confirmPasswordField.text?.trim()

        // Validation
        when {
            currentPassword.isNullOrEmpty() -> showError(LocaleService.COMMON.get("current_password_required"))
            newPassword.isNullOrEmpty() -> showError(LocaleService.COMMON.get("new_password_required"))
            // isNullOrEmpty on the line above has already ruled out null, so length can be read
            // here without a null check.
            newPassword.length < 6 -> showError(LocaleService.COMMON.get("password_too_short"))
            // Compares the trimmed values, so differences only in leading or trailing spaces still
            // count as a match.
            newPassword != confirmPassword -> showError(LocaleService.COMMON.get("passwords_dont_match"))
            else -> {
                // Locking before the send makes a double click impossible; the update button label
                // switches to the loading text.
                isLoading = true
                updateButton.isDisabled = true
                currentPasswordField.isDisabled = true
                newPasswordField.isDisabled = true
                confirmPasswordField.isDisabled = true
                updateButton.setText(LocaleService.COMMON.get("loading"))

                val updateMessage = messageFactory.getAccountUpdateRequestMessage(
                    currentPassword,
                    null,
                    newPassword
                )
                // No reply is awaited here; the form stays locked until handleUpdateResponse is
                // called.
                networkService.sendTcp(updateMessage)
            }
        }
    }

    /**
     * The form is always unlocked and the button text restored first, whatever the outcome. The
     * message string is shown as given, in either label.
     */
    fun handleUpdateResponse(success: Boolean, message: String) {
        isLoading = false
        updateButton.isDisabled = false
        updateButton.setText(LocaleService.COMMON.get("update"))
        currentPasswordField.isDisabled = false
        newPasswordField.isDisabled = false
        confirmPasswordField.isDisabled = false

        if (success) {
            showSuccess(message)
            // Clear fields
            currentPasswordField.text = ""
            newPasswordField.text = ""
            confirmPasswordField.text = ""
            // fadeOut runs two seconds later, giving the success message time to be read.
            Timer.schedule(object : Timer.Task() {
                override fun run() {
                    fadeOut()
                }
            }, 2f)
        } else {
            showError(message)
        }
    }

    private fun showError(message: String) {
        // Clearing first keeps the two labels mutually exclusive.
        clearMessages()
        errorLabel.setText(message)
        errorLabel.isVisible = true
    }

    private fun showSuccess(message: String) {
        clearMessages()
        successLabel.setText(message)
        successLabel.isVisible = true
    }

    private fun clearMessages() {
        errorLabel.isVisible = false
        successLabel.isVisible = false
    }
}
