/*
 * Builds a popup window that shows an account's username, email and join date, with buttons that
 * open separate email and password update dialogs. The init block stores the account details,
 * builds the content table, adds a styled title with a close button, then sizes the window from
 * its content and adds it to the given stage, centered. The email value label is kept in a field
 * so that the update-email dialog's callback can rewrite it through refreshEmailDisplay without
 * rebuilding the window. The content has to be built after accountDetails is assigned, because the
 * info section reads it.
 */
package com.jalvera.game.client.ui.dialogs.account

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Account settings dialog for managing email and password
 */
class AccountSettingsDialog(
    stage: Stage,
    accountDetails: NetworkProtocolV2.NetworkMessageV2.AccountDetailsResponseMessage,
    private val mapManager: MapManager
) : PBOWindow(mapManager) {

    /**
     * Declared without an initializer and assigned in init before any content is built, so every
     * builder method can read it.
     */
    private val accountDetails: NetworkProtocolV2.NetworkMessageV2.AccountDetailsResponseMessage
    /**
     * Set only inside createInfoSection, which runs during init, so it is ready by the time a
     * button listener or refreshEmailDisplay reads it.
     */
    private lateinit var emailValueLabel: VisLabel

    companion object {
        /**
         * One formatter is shared by every instance; it uses an abbreviated English month, a
         * two-digit day and a four-digit year whatever the device locale is.
         */
        private val dateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
    }

    init {
        // This must come before createAccountSettingsContent, since createInfoSection reads
        // accountDetails.
        this.accountDetails = accountDetails

        val accountSettingsContent = createAccountSettingsContent()
        background = V2UI.getBackgroundForDialogsWithTint()
        add(accountSettingsContent).top()
        padTop(12f)
        addCenteredTitleWithCloseButtonCommon(
            LocaleService.COMMON.get("account_settings")
                .toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, V2UI.COLOR_HEADER),
            -8, 22
        )
        updateCloseButtonStyle(V2UI.closeButtonStyle())

        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
        closeDialogWhenClickedOutside()
        // Packing lays the window out once, but setSize below then replaces the packed size.
        pack()

        // Calculate dynamic size based on content
        val width =
            titleTable.prefWidth.coerceAtLeast(accountSettingsContent.prefWidth + 20f).coerceAtLeast(400f)
        // Width is the largest of the title width, content width plus 20 and 400. For example, a
        // title of 300 and content of 350 give max(300, 370, 400) = 400, while content of 420
        // gives 440. Height adds the 12 that matches padTop.
        val height = accountSettingsContent.prefHeight + titleTable.prefHeight + 12f

        setSize(width, height)

        stage.addActor(this)
        centerWindow()
    }

    private fun createAccountSettingsContent(): VisTable {
        val content = VisTable()
        // Empty fixed-height cells act as vertical spacers above and below the sections.
        content.add().height(12f).row()

        // Account information section
        val infoSection = createInfoSection()
        content.add(infoSection).growX().row()

        // Spacing
        content.add().height(20f).row()

        // Update buttons
        val updateButtons = createUpdateButtons()
        content.add(updateButtons).growX().row()

        content.add().height(12f).row()

        return content
    }

    private fun createInfoSection(): VisTable {
        val infoTable = VisTable()

        // Username label and value
        val usernameLabel = LocaleService.COMMON.get("username").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.TEXT_PRIMARY
        )
        val usernameValue = accountDetails.username.toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.VALUE
        )

        val usernameRow = createLabelValueRow(usernameLabel, usernameValue)
        infoTable.add(usernameRow).growX().padBottom(8f).row()

        // Email label and value
        val emailLabel = LocaleService.COMMON.get("email").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.TEXT_PRIMARY
        )
        emailValueLabel = accountDetails.email.toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.VALUE
        )

        val emailRow = createLabelValueRow(emailLabel, emailValueLabel)
        infoTable.add(emailRow).growX().padBottom(8f).row()

        // Join date label and value
        val joinDateLabel = LocaleService.COMMON.get("join_date").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.TEXT_PRIMARY
        )
        // The timestamp is passed to Date, which treats it as milliseconds since the epoch.
        val joinDate = Date(accountDetails.joinDateTimestamp)
        val joinDateValue = dateFormat.format(joinDate).toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.VALUE
        )

        val joinDateRow = createLabelValueRow(joinDateLabel, joinDateValue)
        infoTable.add(joinDateRow).growX().row()

        return infoTable
    }

    private fun createLabelValueRow(label: VisLabel, value: VisLabel): VisTable {
        val row = VisTable()
        // expandX on the label cell takes the spare width, which pushes the value to the row's
        // right edge.
        row.add(label).left().expandX().padRight(20f)
        row.add(value).right()
        return row
    }

    private fun createUpdateButtons(): VisTable {
        val buttonsTable = VisTable()

        // Update Email button
        val updateEmailButton = V2UI.SquareTextButtonBuilder().apply {
            text = LocaleService.COMMON.get("update_email")
            fontSize = 14
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            fontColor = DialogColors.TEXT_PRIMARY
            tintColor = DialogColors.INFO
        }.build()

        // Update Password button
        val updatePasswordButton = V2UI.SquareTextButtonBuilder().apply {
            text = LocaleService.COMMON.get("update_password")
            fontSize = 14
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            fontColor = DialogColors.TEXT_PRIMARY
            tintColor = DialogColors.INFO
        }.build()

        // Add button listeners
        updateEmailButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // The current label text is passed in, not accountDetails.email, so after an
                // earlier update the dialog starts from the latest email. The callback writes the
                // new address back into this window.
                val updateEmailDialog = UpdateEmailDialog(
                    updateEmailButton.stage, emailValueLabel.text.toString(), mapManager
                ) { newEmail ->
                    refreshEmailDisplay(newEmail)
                }.also(PBOWindow::centerWindow)
                // The stage is read from the button at click time, when the button is already on
                // the stage.
                updateEmailButton.stage.addActor(updateEmailDialog.fadeIn())
            }
        })

        updatePasswordButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // The password dialog gets no callback, because this window shows nothing that
                // depends on the password.
                val updatePasswordDialog = UpdatePasswordDialog(
                    updatePasswordButton.stage, mapManager
                ).also(PBOWindow::centerWindow)
                updatePasswordButton.stage.addActor(updatePasswordDialog.fadeIn())
            }
        })

        // Only the x component of these sizes is used; both buttons get a fixed height of 36.
        val emailButtonSize = V2UI.calculateOptimalButtonSize(updateEmailButton)
        val passwordButtonSize = V2UI.calculateOptimalButtonSize(updatePasswordButton)

        // The padRight of 8 on one button and padLeft of 8 on the other leave a 16-pixel gap
        // between them.
        buttonsTable.add(updateEmailButton).width(emailButtonSize.x).height(36f).padRight(8f)
        buttonsTable.add(updatePasswordButton).width(passwordButtonSize.x).height(36f).padLeft(8f)

        return buttonsTable
    }

    fun refreshEmailDisplay(newEmail: String) {
        // Only the label changes; accountDetails keeps the email it was built with.
        emailValueLabel.setText(newEmail)
    }
}
