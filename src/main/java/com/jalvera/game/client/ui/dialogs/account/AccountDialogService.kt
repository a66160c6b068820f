/*
 * Turns account-related server responses into UI updates. A successful details response opens a
 * settings dialog; a failed one shows an error notification. Update, verification-request and
 * verification-status responses become localized messages. These are passed to the email and
 * password dialogs held in the companion fields, and failures and update successes also go out as
 * notifications. A companion field that is null makes the matching dialog call do nothing, so a
 * response with no open dialog only produces the notification, if any.
 */
package com.jalvera.game.client.ui.dialogs.account

import com.badlogic.gdx.scenes.scene2d.Stage
import com.jalvera.common.account.AccountUpdateError
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.ClientNotificationService
import com.jalvera.game.client.ui.dialogs.LocaleService
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AccountDialogService @Inject constructor(
    private val stage: Stage,
    private val clientNotificationService: ClientNotificationService,
    private val mapManager: MapManager
) {

    /**
     * Overwritten with a new dialog on every successful details response.
     */
    private var accountSettingsDialog: AccountSettingsDialog? = null
    /**
     * Companion fields are shared by every instance, so at most one email dialog and one password
     * dialog are tracked at a time. Whatever sets them decides which dialog receives the responses
     * below.
     */
    companion object {
        var activeUpdateEmailDialog: UpdateEmailDialog? = null
        var activeUpdatePasswordDialog: UpdatePasswordDialog? = null
    }
    fun handleAccountDetailsResponseMessage(message: NetworkProtocolV2.NetworkMessageV2.AccountDetailsResponseMessage) {
        if (message.success) {
            // Show settings dialog with account details
            accountSettingsDialog = AccountSettingsDialog(stage, message, mapManager)
        } else {
            // Text sent by the server takes priority over the localized fallback.
            val errorMsg = if (message.hasErrorMessage()) message.errorMessage
            else LocaleService.COMMON.get("failed_to_fetch_account_details")
            clientNotificationService.showNotification("${LocaleService.COMMON.get("error")}: $errorMsg")
        }
    }

    fun handleAccountUpdateResponseMessage(message: NetworkProtocolV2.NetworkMessageV2.AccountUpdateResponseMessage) {
        val successMsg = LocaleService.COMMON.get("account_updated_successfully")
        // Computed even on success, but read only in the failure branch. Priority is the server's
        // text, then the mapped code, then a generic message. For example, with no error text and
        // a code that fromCode maps to RATE_LIMITED, the user sees the
        // "rate_limited_try_again_later" string.
        val errorMsg = when {
            message.hasErrorMessage() -> message.errorMessage
            // This when is an expression over the enum plus null, so it must stay exhaustive.
            // Adding an AccountUpdateError constant requires a new branch here. A code that
            // fromCode maps to null falls back to the generic message.
            message.hasErrorCode() -> when (AccountUpdateError.fromCode(message.errorCode)) {
                AccountUpdateError.WRONG_PASSWORD -> LocaleService.COMMON.get("current_password_incorrect")
                AccountUpdateError.INVALID_EMAIL -> LocaleService.COMMON.get("invalid_email_format")
                AccountUpdateError.EMAIL_EXISTS -> LocaleService.COMMON.get("email_already_exists")
                AccountUpdateError.WEAK_PASSWORD -> LocaleService.COMMON.get("password_too_weak")
                AccountUpdateError.NO_CHANGES -> LocaleService.COMMON.get("no_changes_made")
                AccountUpdateError.INTERNAL_ERROR -> LocaleService.COMMON.get("internal_server_error")
                AccountUpdateError.RATE_LIMITED -> LocaleService.COMMON.get("rate_limited_try_again_later")
                AccountUpdateError.EMAIL_SEND_FAILED -> LocaleService.COMMON.get("email_send_failed")
                AccountUpdateError.CODE_NOT_FOUND -> LocaleService.COMMON.get("verification_code_not_found")
                AccountUpdateError.CODE_EXPIRED -> LocaleService.COMMON.get("verification_code_expired")
                AccountUpdateError.INVALID_CODE -> LocaleService.COMMON.get("verification_code_invalid")
                null -> LocaleService.COMMON.get("account_update_failed")
            }
            else -> LocaleService.COMMON.get("account_update_failed")
        }

        // The outcome goes to both tracked dialogs, because nothing here tells which one sent the
        // update. Success is also shown as a notification.
        if (message.success) {
            activeUpdateEmailDialog?.handleUpdateResponse(true, successMsg)
            activeUpdatePasswordDialog?.handleUpdateResponse(true, successMsg)
            clientNotificationService.showNotification(successMsg)
        } else {
            activeUpdateEmailDialog?.handleUpdateResponse(false, errorMsg)
            activeUpdatePasswordDialog?.handleUpdateResponse(false, errorMsg)
            clientNotificationService.showNotification("${LocaleService.COMMON.get("error")}: $errorMsg")
        }
    }

    fun handleEmailVerificationResponseMessage(message: NetworkProtocolV2.NetworkMessageV2.EmailVerificationResponseMessage) {
        // This mapping covers fewer codes and has an else branch. Codes such as CODE_EXPIRED or
        // WEAK_PASSWORD therefore get the generic text, and any server error text is ignored.
        val errorMsg = if (message.hasErrorCode()) {
            when (AccountUpdateError.fromCode(message.errorCode)) {
                AccountUpdateError.WRONG_PASSWORD -> LocaleService.COMMON.get("current_password_incorrect")
                AccountUpdateError.INVALID_EMAIL -> LocaleService.COMMON.get("invalid_email_format")
                AccountUpdateError.EMAIL_EXISTS -> LocaleService.COMMON.get("email_already_exists")
                AccountUpdateError.INTERNAL_ERROR -> LocaleService.COMMON.get("internal_server_error")
                AccountUpdateError.RATE_LIMITED -> LocaleService.COMMON.get("rate_limited_try_again_later")
                AccountUpdateError.EMAIL_SEND_FAILED -> LocaleService.COMMON.get("email_send_failed")
                else -> LocaleService.COMMON.get("verification_request_failed")
            }
        } else {
            LocaleService.COMMON.get("verification_request_failed")
        }

        // Success reaches only the email dialog and raises no notification.
        if (message.success) {
            activeUpdateEmailDialog?.handleVerificationCodeSent(
                true,
                LocaleService.COMMON.get("verification_code_sent")
            )
        } else {
            activeUpdateEmailDialog?.handleVerificationCodeSent(false, errorMsg)
            clientNotificationService.showNotification("${LocaleService.COMMON.get("error")}: $errorMsg")
        }
    }

    fun handleEmailVerificationStatusResponseMessage(message: NetworkProtocolV2.NetworkMessageV2.EmailVerificationStatusResponseMessage) {
        // Optional fields become null when absent, so the dialog can tell "not sent" apart from
        // default values. hasPendingVerification is passed as is.
        activeUpdateEmailDialog?.handleVerificationStatusResponse(
            message.hasPendingVerification,
            if (message.hasPendingEmail()) message.pendingEmail else null,
            if (message.hasRemainingMinutes()) message.remainingMinutes else null
        )
    }
}
