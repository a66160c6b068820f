package com.jalvera.game.client.ui.dialogs.account

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Label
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
import java.util.regex.Pattern

/**
 * Dialog for updating the current user's email address.
 * Features two-step verification: send verification code -> verify code -> update email
 */
class UpdateEmailDialog(
    stage: Stage,
    private val currentEmail: String,
    mapManager: MapManager,
    private val onEmailUpdated: (String) -> Unit = {}
) : PBOWindow(mapManager) {

    // Services
    private val networkService: NetworkService = ClientModule.getNetworkService()
    private val messageFactory: MessageFactory = ClientModule.getMessageFactory()

    // UI Components - Using simple tight styling
    private val newEmailField = createStyledTextField()
    private val currentPasswordField = createStyledTextField()
    private val errorLabel = "".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.ERROR)
    private val successLabel = "".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.SUCCESS)
    private val instructionLabel = "".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_SECONDARY)

    // Verification state
    private var verificationStep = false
    private var pendingNewEmail: String = ""

    // Verification step components
    private var verificationCodeField: VisTextField
    private var verificationCodeLabel: Label
    private var updateButton: TextButton
    private var resendButton: TextButton
    private lateinit var verifyButtonTable: VisTable

    // Loading state
    private var isLoading = false

    // Layout
    private var contentRoot: VisTable

    // Two-step verification buttons
    private lateinit var cancelButton: TextButton
    private lateinit var sendButton: TextButton

    companion object {
        private val EMAIL_PATTERN = Pattern.compile(
            "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$"
        )
    }

    /**
     * Creates a simple styled text field using the default text field style.
     */
    private fun createStyledTextField(): VisTextField {
        return VisTextField("", V2UI.DEFAULT_TEXT_FIELD_STYLE)
    }

    /**
     * Creates a verification code field with specific styling for 6-digit codes
     */
    private fun createVerificationCodeField(): VisTextField {
        val field = VisTextField("", V2UI.DEFAULT_TEXT_FIELD_STYLE)
        field.messageText = "Enter 6-digit code"
        // The length cap and the digit filter limit what can be typed, but a shorter code can
        // still be entered, so handleVerifyCode checks for exactly 6 characters.
        field.maxLength = 6
        field.setTextFieldFilter(VisTextField.TextFieldFilter.DigitsOnlyFilter())
        return field
    }

    init {
        currentPasswordField.isPasswordMode = true
        currentPasswordField.setPasswordCharacter('*')
        // These fields and buttons must be assigned before createContent() runs, because
        // createContent and createButtons place them in the layout and attach listeners to them.
        verificationCodeField = createVerificationCodeField()
        verificationCodeLabel = LocaleService.COMMON.get("verification_code").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.TEXT_PRIMARY
        )
        updateButton = V2UI.SquareTextButtonBuilder().apply {
            text = LocaleService.COMMON.get("send_code")
            fontSize = 14
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            fontColor = DialogColors.TEXT_PRIMARY
            tintColor = DialogColors.SUCCESS
        }.build()
        resendButton = V2UI.SquareTextButtonBuilder().apply {
            text = LocaleService.COMMON.get("resend_code")
            fontSize = 12
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            fontColor = DialogColors.TEXT_PRIMARY
            tintColor = DialogColors.INFO
        }.build()
        // Building the content also assigns the lateinit verifyButtonTable, cancelButton and
        // sendButton, so nothing may touch those before this line.
        contentRoot = createContent()

        background = V2UI.getBackgroundForDialogsWithTint()

        // Set up content with tight layout
        add(contentRoot).width(450f).top()

        padTop(12f)

        // Apply simple window configuration with tight spacing
        addCenteredTitleWithCloseButtonCommon(
            LocaleService.COMMON.get("update_email").toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                16,
                V2UI.COLOR_HEADER
            ),
            -8,
            22
        )
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)
        closeDialogWhenClickedOutside()

        // Pack to get natural size first
        pack()

        // Now calculate final size with some extra space for safety
        val minSize = 500f
        // The width is the largest of the title width, the content width plus 20, and 500. For
        // example, content of 450 gives 470, so 500 is used unless the title is wider.
        val calculatedWidth = maxOf(
            titleTable.getPrefWidth(),
            contentRoot.prefWidth + 20f,
            minSize
        )

        // Add tight height calculation
        val calculatedHeight = contentRoot.prefHeight + titleTable.getPrefHeight() + 12f
        setSize(calculatedWidth, calculatedHeight)

        // Add to stage
        stage.addActor(this)
        centerWindow()

        // Set as active dialog
        AccountDialogService.activeUpdateEmailDialog = this
        // Clears the registration on close so the service no longer holds this dialog.
        addClosingAction {
            AccountDialogService.activeUpdateEmailDialog = null
        }

        // Check for pending verification
        checkForPendingVerification()
    }

    /**
     * Creates the main content area with tight spacing.
     */
    private fun createContent(): VisTable {
        val root = VisTable()
        root.add().height(12f).row()

        // Current Email Display with tight spacing
        val currentEmailLabel = LocaleService.COMMON.get("current_email").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            12,
            DialogColors.TEXT_SECONDARY
        )
        val currentEmailValueLabel = currentEmail.toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            12,
            DialogColors.VALUE
        )

        root.add(currentEmailLabel).left().row()
        root.add(currentEmailValueLabel).left().padBottom(12f).row()

        // New Email Input with tight spacing
        newEmailField.messageText = LocaleService.COMMON.get("new_email_placeholder")
        // The field starts with the current email, so submitting without editing it hits the
        // "no_changes_detected" check.
        newEmailField.setText(currentEmail)
        val newEmailLabel = LocaleService.COMMON.get("new_email").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.TEXT_PRIMARY
        )
        root.add(newEmailLabel).left().padBottom(6f).row()
        root.add(newEmailField).growX().height(36f).row()

        root.add().height(12f).row()

        // Current Password Input (required for validation) with tight spacing
        currentPasswordField.messageText = LocaleService.COMMON.get("current_password_placeholder")
        currentPasswordField.isPasswordMode = true
        val currentPasswordLabel = LocaleService.COMMON.get("current_password").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.TEXT_PRIMARY
        )
        root.add(currentPasswordLabel).left().padBottom(6f).row()
        root.add(currentPasswordField).growX().height(36f).row()

        root.add().height(12f).row()

        // Messages Container with smaller fixed height
        val messageContainer = VisTable()
        // Error label
        errorLabel.setAlignment(Align.center)
        errorLabel.setWrap(true)
        errorLabel.isVisible = false
        // Success label
        successLabel.setAlignment(Align.center)
        successLabel.setWrap(true)
        successLabel.isVisible = false
        // Instruction label
        instructionLabel.setAlignment(Align.center)
        instructionLabel.setWrap(true)
        instructionLabel.isVisible = false

        // Add all message labels to container with smaller fixed height
        messageContainer.add(errorLabel).width(420f).center().row()
        messageContainer.add(successLabel).width(420f).center().row()
        messageContainer.add(instructionLabel).width(420f).center().row()

        // A fixed height keeps the layout from shifting when the message labels toggle visibility.
        root.add(messageContainer).width(420f).height(50f).center().padBottom(8f).row()

        root.add().height(12f).row()

        // Buttons with tight spacing
        val buttonTable = createButtons()
        root.add(buttonTable).growX().row()

        root.add().height(16f).row()

        // Verification Code Container (Initially hidden) with smaller height
        val verificationContainer = VisTable()

        // Hide verification components initially
        verificationCodeField.isVisible = false
        verificationCodeLabel.isVisible = false

        verificationContainer.add(verificationCodeLabel).expandX().left().height(20f).padBottom(6f).row()
        verificationContainer.add(verificationCodeField).growX().height(36f).row()
        verificationContainer.add().height(8f).row()

        // Buttons row for verification step
        verifyButtonTable = VisTable()
        verifyButtonTable.add(updateButton).width(130f).height(36f)
        verifyButtonTable.add(resendButton).width(130f).height(36f).padLeft(8f)
        verifyButtonTable.isVisible = false

        verificationContainer.add(verifyButtonTable).height(44f).row()

        // This space is reserved even while its contents are hidden, so the size computed in init
        // stays valid when the verification step appears.
        root.add(verificationContainer).width(420f).height(114f).row()

        root.add().height(24f).row()

        return root
    }

    /**
     * Creates action buttons with tight spacing.
     */
    private fun createButtons(): VisTable {
        val buttonTable = VisTable()

        // Cancel Button with proper styling
        cancelButton = V2UI.SquareTextButtonBuilder().apply {
            text = LocaleService.COMMON.get("cancel")
            fontSize = 14
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            fontColor = DialogColors.TEXT_PRIMARY
            tintColor = DialogColors.ERROR
        }.build()

        // Send Button with proper styling
        sendButton = V2UI.SquareTextButtonBuilder().apply {
            text = LocaleService.COMMON.get("send_code")
            fontSize = 14
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            fontColor = DialogColors.TEXT_PRIMARY
            tintColor = DialogColors.SUCCESS
        }.build()

        // Add listeners
        cancelButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                // Cancel is ignored while a request is outstanding.
                if (!isLoading) safelyCloseDialog()
            }
        })

        sendButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                // Send acts only in the first step. Once a code has been sent, the update and
                // resend buttons take over.
                if (!isLoading && !verificationStep) {
                    handleSendVerificationCode()
                }
            }
        })

        updateButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                // Verify acts only after the dialog has entered the verification step.
                if (!isLoading && verificationStep) {
                    handleVerifyCode()
                }
            }
        })

        resendButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                // Resend relies on pendingNewEmail, which is set once the dialog is in the
                // verification step, and the resend button is only visible there.
                if (!isLoading) {
                    handleResendCode()
                }
            }
        })

        // Button layout
        buttonTable.add(cancelButton).width(100f).height(36f).padRight(8f)
        buttonTable.add(sendButton).width(120f).height(36f).padLeft(8f)

        return buttonTable
    }

    /**
     * Handles email update request based on current step.
     */
    private fun handleUpdate() {
        clearMessages()

        if (!verificationStep) {
            handleSendVerificationCode()
        } else {
            handleVerifyCode()
        }
    }

    /**
     * Handles the first step: request a verification code for the new email
     */
    private fun handleSendVerificationCode() {
        val newEmail = newEmailField.text?.trim()
        // The password is trimmed, so leading and trailing spaces are never sent.
        val currentPassword = currentPasswordField.text?.trim()

        // Validate current password
        if (currentPassword.isNullOrEmpty()) {
            showError(LocaleService.COMMON.get("current_password_required"))
            return
        }

        // Validate new email
        if (newEmail.isNullOrEmpty()) {
            showError(LocaleService.COMMON.get("email_required"))
            return
        }

        if (newEmail == currentEmail) {
            showError(LocaleService.COMMON.get("no_changes_detected"))
            return
        }

        if (!EMAIL_PATTERN.matcher(newEmail).matches()) {
            showError(LocaleService.COMMON.get("invalid_email_format"))
            return
        }

        // Show loading state
        setLoadingState(true, LocaleService.COMMON.get("sending_code"))

        // Store the pending new email
        pendingNewEmail = newEmail

        // Send email verification request instead of immediate email update
        val verificationRequestMessage = messageFactory.getEmailVerificationRequestMessage(
            currentPassword, newEmail
        )
        // This only sends the request. Loading stays on until handleVerificationCodeSent is called
        // with the reply.
        networkService.sendTcp(verificationRequestMessage)
    }

    /**
     * Handles the second step: verify the code and update email
     */
    private fun handleVerifyCode() {
        val verificationCode = verificationCodeField.text?.trim()

        // Validate verification code
        if (verificationCode.isNullOrEmpty()) {
            showError(LocaleService.COMMON.get("verification_code_required"))
            return
        }

        if (verificationCode.length != 6) {
            showError(LocaleService.COMMON.get("verification_code_invalid_length"))
            return
        }

        // Show loading state
        setLoadingState(true, LocaleService.COMMON.get("verifying"))

        // Send email verification confirmation message
        val verificationConfirmMessage = messageFactory.getEmailVerificationConfirmMessage(verificationCode, pendingNewEmail)
        networkService.sendTcp(verificationConfirmMessage)
    }

    /**
     * Handles resending verification code
     */
    private fun handleResendCode() {
        val currentPassword = currentPasswordField.text?.trim()

        if (currentPassword.isNullOrEmpty()) {
            showError(LocaleService.COMMON.get("current_password_required"))
            return
        }
        clearMessages() // Clear any previous messages
        showInfo(LocaleService.COMMON.get("resending_verification_code"))
        setLoadingState(true, LocaleService.COMMON.get("sending_code"))

        // Send email verification request again
        val verificationRequestMessage = messageFactory.getEmailVerificationRequestMessage(
            currentPassword, pendingNewEmail
        )
        networkService.sendTcp(verificationRequestMessage)
    }

    /**
     * Handles email verification code sent response
     */
    fun handleVerificationCodeSent(success: Boolean, message: String) {
        // Loading is cleared first, so on failure the fields for the current step are re-enabled
        // before resetToInitialState re-enables the email and password fields.
        setLoadingState(false)

        if (success) {
            showVerificationStep()
            // The message names the current email, because that is the address the code is
            // reported as sent to.
            showSuccess(LocaleService.COMMON.get("verification_code_sent_to").replace("{email}", currentEmail))
            // After 3 seconds the success text is replaced by the instruction, since showInfo
            // clears the other labels.
            Timer.schedule(object : Timer.Task() {
                override fun run() {
                    showInfo(LocaleService.COMMON.get("enter_verification_code_instruction"))
                }
            }, 3f)
        } else {
            showError(message)
            // Reset to initial state on error
            resetToInitialState()
        }
    }

    /**
     * Handles email update success response
     */
    fun handleUpdateResponse(success: Boolean, message: String) {
        setLoadingState(false)
        // After a failure setLoadingState has re-enabled the code step, so the user can retry,
        // resend or cancel.
        if (success) {
            // All buttons and fields are disabled until the dialog closes.
            updateButtonStates(true)
            showSuccess(message)
            currentPasswordField.text = ""

            // Notify parent of the update
            onEmailUpdated(pendingNewEmail)

            // Auto-close after success
            Timer.schedule(object : Timer.Task() {
                override fun run() {
                    safelyCloseDialog()
                }
            }, 2f)
        } else {
            showError(message)
        }
    }

    /**
     * Switches the dialog to the code entry step.
     */
    private fun showVerificationStep() {
        verificationStep = true
        newEmailField.isDisabled = true
        verificationCodeField.isVisible = true
        verificationCodeLabel.isVisible = true
        verifyButtonTable.isVisible = true
        updateButton.setText(LocaleService.COMMON.get("verify_email"))

        // Set focus to verification code field
        stage.setKeyboardFocus(verificationCodeField)
        // Clears any code left from an earlier attempt or resend.
        verificationCodeField.text = ""
    }

    /**
     * Returns the dialog to the email entry step.
     */
    private fun resetToInitialState() {
        verificationStep = false
        pendingNewEmail = ""
        newEmailField.isDisabled = false
        currentPasswordField.isDisabled = false
        verificationCodeField.isVisible = false
        verificationCodeLabel.isVisible = false
        verifyButtonTable.isVisible = false
        updateButton.setText(LocaleService.COMMON.get("send_code"))
        verificationCodeField.text = ""
    }

    /**
     * Sets the dialog to loading state by disabling inputs and buttons.
     */
    private fun setLoadingState(loading: Boolean, buttonText: String = LocaleService.COMMON.get("loading")) {
        isLoading = loading

        // Update buttons
        updateButton.isDisabled = loading
        resendButton.isDisabled = loading

        // Update button text
        if (loading) {
            updateButton.setText(buttonText)
        } else {
            // Reset to appropriate text based on step
            val buttonKey = if (verificationStep) "verify_email" else "send_verification_code"
            updateButton.setText(LocaleService.COMMON.get(buttonKey))
        }

        // Disable text fields during loading
        if (!verificationStep) {
            newEmailField.isDisabled = loading
            currentPasswordField.isDisabled = loading
        } else {
            verificationCodeField.isDisabled = loading
        }
    }

    private fun showError(message: String) {
        // Each show call hides the other labels first, so at most one message is visible at a
        // time.
        clearMessages()
        errorLabel.setText(message)
        errorLabel.isVisible = true
    }

    private fun showSuccess(message: String) {
        clearMessages()
        successLabel.setText(message)
        successLabel.isVisible = true
    }

    private fun showInfo(message: String) {
        clearMessages()
        instructionLabel.setText(message)
        instructionLabel.isVisible = true
    }

    private fun clearMessages() {
        errorLabel.isVisible = false
        successLabel.isVisible = false
        instructionLabel.isVisible = false
    }

    /**
     * Function to update button states when handling async operations.
     */
    fun updateButtonStates(disabled: Boolean) {
        // Update two-step verification buttons
        updateButton.isDisabled = disabled
        resendButton.isDisabled = disabled
        cancelButton.isDisabled = disabled
        sendButton.isDisabled = disabled

        // Also disable input fields
        newEmailField.isDisabled = disabled
        currentPasswordField.isDisabled = disabled
        verificationCodeField.isDisabled = disabled
    }

    /**
     * Close method that disables all controls before fading out.
     */
    private fun safelyCloseDialog() {
        // Disable buttons and fields before closing
        updateButtonStates(true)
        // Controls are disabled before fading, so clicks during the fade do nothing.
        fadeOut()
    }

    /**
     * Checks for pending verification when dialog opens
     */
    private fun checkForPendingVerification() {
        val statusRequestMessage = messageFactory.getEmailVerificationStatusRequestMessage()
        // The reply arrives later in handleVerificationStatusResponse and may switch the dialog
        // straight into the verification step.
        networkService.sendTcp(statusRequestMessage)
    }

    /**
     * Handles email verification status response
     */
    fun handleVerificationStatusResponse(hasPending: Boolean, pendingEmail: String?, remainingMinutes: Int?) {
        // A reply without a pending email leaves the dialog in its first step.
        if (hasPending && !pendingEmail.isNullOrEmpty()) {
            // Auto-enter verification step with the pending email
            pendingNewEmail = pendingEmail
            newEmailField.setText(pendingEmail)
            newEmailField.isDisabled = true

            // Show verification step
            showVerificationStep()

            // The suffix is added only for a positive value. For example, 15 gives " (expires in
            // 15 minutes)", while null or 0 gives nothing.
            val remainingText = if (remainingMinutes != null && remainingMinutes > 0) {
                " (expires in $remainingMinutes minutes)"
            } else {
                ""
            }

            showInfo("You have a pending email change to $pendingEmail$remainingText. Check your current email ($currentEmail) for the verification code, or provide your password to resend.")
        }
    }
}
