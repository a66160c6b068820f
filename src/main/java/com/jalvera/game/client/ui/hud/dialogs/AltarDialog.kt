/*
 * Builds the altar donation popup from a server AltarDonationInfoMessage, showing the player's
 * cash and tokens, the amount already donated and the activation amount above a row of two donate
 * buttons. A button with a nonzero balance opens a small child window on the same stage with a
 * numeric field capped at that balance. Confirming a valid amount sends a TCP donation request
 * carrying the altar type, the donation kind and the amount, turns off touch on both donate
 * buttons and fades the child window out. Instances come only from the companion factory, and the
 * network and message services are resolved once in the companion and shared by every dialog.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisValidatableTextField
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

/**
 * The constructor is private, so getAltarRequestDialog is the only entry point; the message is
 * held for the dialog's lifetime and its values are read once when the widgets are built, never
 * refreshed.
 */
class AltarDialog private constructor(
    private val message: NetworkProtocol.NetworkMessage.AltarDonationInfoMessage,
    mapManager: MapManager
) : PBOWindow(mapManager) {

    init {
        val background = V2UI.getBackgroundForDialogsWithTint()
        setBackground(background)

        // Create main content
        val mainContent = createAltarContent()
        // The content is added to the window before the title call, and the title table returned
        // by that call is kept only to measure its preferred size below.
        add<VisTable>(mainContent).pad(12f)

        padTop(16f)
        val tempTitleTable = addCenteredTitleWithCloseButtonCommon(
            LOCALE_SERVICE.get("donate_to_priest").toPBOLabel(
                font = "assets/ui/font/toxigenesis.ttf", size = 18, color = DialogColors.TITLE
            ) as Label,
            -8,
            20
        )

        updateCloseButtonStyle(V2UI.closeButtonStyle())
        this.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()

        // Packing lays out the children first, and the explicit setSize further down then replaces
        // the packed size.
        pack()
        this.closeDialogWhenClickedOutside()
        // Width is the larger of the title width and content width plus 50, then clamped to
        // 320..400; e.g. content 200 and title 180 give max(180, 250) = 250, raised to 320.
        val width = tempTitleTable.prefWidth.coerceAtLeast(mainContent.prefWidth + 50f).coerceAtMost(400f).coerceAtLeast(320f)
        // Height sums content, title and 50 of margin, clamped to 220..350; e.g. 300 + 40 + 50 =
        // 390 is cut to 350.
        val height = (mainContent.prefHeight + tempTitleTable.prefHeight + 50).coerceAtMost(350f).coerceAtLeast(220f)
        setSize(width, height)
    }

    private fun createAltarContent(): VisTable {
        val table = VisTable().apply {
            defaults().pad(6f)
        }

        // Each label passes its message value as an argument to the localized string, so the
        // number is formatted by the locale text rather than concatenated here.
        val currentCashLabel = LOCALE_SERVICE.get("cash", message.playerCash)
            .toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", size = 14, color = DialogColors.TEXT_PRIMARY)
            .apply { setAlignment(Align.left) }
        val currentTokenLabel = LOCALE_SERVICE.get("tokens", message.playerTokens)
            .toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", size = 14, color = DialogColors.TEXT_PRIMARY)
            .apply { setAlignment(Align.left) }
        val currentAmountDonatedLabel = LOCALE_SERVICE.get("donated_amount", message.currentAmount)
            .toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", size = 14, color = DialogColors.VALUE)
            .apply { setAlignment(Align.left) }
        val altarActivationAmountLabel = LOCALE_SERVICE
            .get("altar_activation_amount", message.triggerAmount)
            .toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", size = 14, color = DialogColors.HIGHLIGHT)
            .apply { setAlignment(Align.left) }
        table.add(currentCashLabel).expandX().left().row()
        table.add(currentTokenLabel).expandX().left().row()
        // An empty cell of fixed height separates the balances from the donation progress lines.
        table.add().height(4f).row() // Spacer
        table.add(currentAmountDonatedLabel).expandX().left().row()
        table.add(altarActivationAmountLabel).expandX().left().row()
        table.add().height(8f).row() // Spacer

        // Buttons table
        table.add(createButtonsTable()).expandX().center()
        return table
    }

    private fun createButtonsTable(): VisTable {
        val table = VisTable().apply {
            defaults().pad(4f)
        }

        val donateCashButton = V2UI.SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE.get("donate_cash_button_text")
            fontSize = 12
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            // The tint only reflects whether cash is positive; whether the button works is set
            // separately from isDisabled below.
            tintColor = if(message.playerCash > 0) DialogColors.INFO else DialogColors.DISABLED
        }.build()

        val donateTokenButton = V2UI.SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE.get("donate_token_button_text")
            fontSize = 12
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = if(message.playerTokens > 0) DialogColors.INFO else DialogColors.DISABLED
        }.build()

        V2UI.calculateOptimalButtonSize(donateTokenButton)
        table.add(donateCashButton).width(100f).padRight(8f)
        table.add(donateTokenButton).width(100f).padLeft(8f)

        // A zero balance disables the button, and the listener checks the same flag, so no entry
        // window opens for an empty balance.
        donateCashButton.isDisabled = message.playerCash == 0
        donateTokenButton.isDisabled = message.playerTokens == 0

        donateCashButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                if (!donateCashButton.isDisabled) {
                    val dialog = createDonateCashDialog(donateCashButton, donateTokenButton)
                    // The entry window goes on this dialog's stage rather than inside it, so it
                    // floats above; if this dialog has no stage it is never shown, and it is
                    // placed next to the clicked button only after being added.
                    stage?.addActor(dialog)
                    positionBasedOnTarget(dialog, donateCashButton)
                }
            }
        })
        donateTokenButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                if (!donateTokenButton.isDisabled) {
                    val dialog = createDonateTokenDialog(donateCashButton, donateTokenButton)
                    stage?.addActor(dialog)
                    positionBasedOnTarget(dialog, donateTokenButton)
                }
            }
        })

        return table
    }

    /**
     * Both donate buttons are passed in so that a confirmed donation can switch off touch on each
     * of them; the shown code never switches it back on for this dialog.
     */
    private fun createDonateCashDialog(
        cashButton: Actor,
        tokenButton: Actor
    ): PBOWindow {
        val dialog = PBOWindow().apply {
            setBackground(V2UI.getBackgroundForDialogsWithTint())
        }

        val contentTable = VisTable().apply {
            defaults().pad(8f)
        }

        val title = LOCALE_SERVICE.get("donate_cash_message").toPBOLabel(
            font = "assets/ui/font/Tauri-Regular.ttf", size = 13, color = DialogColors.TEXT_PRIMARY
        ).apply {
            setWrap(true)
        }
        contentTable.add(title).width(240f).padBottom(8f).row();

        // The field accepts only amounts from 1 up to the player's current cash, as reported in
        // the message.
        val textField = getValidationField(message.playerCash)
        contentTable.add(textField).width(120f).height(32f).padBottom(8f).row()

        val okButton = V2UI.SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE.get("donate_cash_title")
            fontSize = 13
            fontColor = DialogColors.TEXT_PRIMARY
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.SUCCESS
        }.build()
        contentTable.add(okButton).width(100f).height(35f)

        okButton.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    // The amount is parsed only after the validator has already accepted the text,
                    // so toInt here works on a number known to be in range; invalid input makes
                    // the OK button do nothing.
                    if (textField.isInputValid) {
                        cashButton.touchable = Touchable.disabled
                        tokenButton.touchable = Touchable.disabled
                        // The request carries the altar type from the info message, so the server
                        // can tell which altar receives the cash.
                        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getAltarDonationRequestMessage(
                            message.altarType,
                            NetworkProtocol.NetworkMessage.AltarDonationType.ALTAR_CASH,
                            textField.text.toInt()))
                        // Only the entry window closes; the altar dialog stays open with its
                        // original, now stale, balances.
                        dialog.fadeOut()
                    }
                }
            })

        dialog.add(contentTable).pad(8f)
        dialog.padTop(12f)
        dialog.addCenteredTitleWithCloseButtonCommon(
            LOCALE_SERVICE.get("donate_cash_title").toPBOLabel(
                font = "assets/ui/font/toxigenesis.ttf", size = 15, color = DialogColors.TITLE
            ) as Label,
            -8,
            20
        )
        dialog.updateCloseButtonStyle(V2UI.closeButtonStyle())
        dialog.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
        // Clicking outside this window dismisses it without sending anything.
        dialog.closeDialogWhenClickedOutside()
        dialog.setOptimalSizeAfterPackingBasedOnContent(contentTable)
        return dialog
    }

    private fun createDonateTokenDialog(
        cashButton: Actor,
        tokenButton: Actor
    ): PBOWindow {
        val dialog = PBOWindow().apply {
            setBackground(V2UI.getBackgroundForDialogsWithTint())
        }

        val contentTable = VisTable().apply {
            defaults().pad(8f)
        }

        // Unlike the cash text, the token prompt takes the message's conversion rate as a
        // formatting argument.
        val title = LOCALE_SERVICE.get("donate_token_message", message.conversionRate).toPBOLabel(
            font = "assets/ui/font/Tauri-Regular.ttf", size = 13, color = DialogColors.TEXT_PRIMARY
        ).apply {
            setWrap(true)
        }
        contentTable.add(title).width(260f).padBottom(8f).row();

        // Token amounts are bounded the same way, from 1 up to the player's token count.
        val textField = getValidationField(message.playerTokens)
        contentTable.add(textField).width(120f).height(32f).padBottom(8f).row()

        val okButton = V2UI.SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE.get("donate_token_title")
            fontSize = 13
            fontColor = DialogColors.TEXT_PRIMARY
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.SUCCESS
        }.build()
        contentTable.add(okButton).width(100f).height(35f)

        okButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                if (textField.isInputValid) {
                    cashButton.touchable = Touchable.disabled
                    tokenButton.touchable = Touchable.disabled
                    // Apart from the token balance used for its limit, this request differs from
                    // the cash one only in donation type.
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getAltarDonationRequestMessage(
                        message.altarType,
                        NetworkProtocol.NetworkMessage.AltarDonationType.ALTAR_DONATOR_TOKENS,
                        textField.text.toInt()))
                    dialog.fadeOut()
                }
            }
        })

        dialog.add(contentTable).pad(8f)
        dialog.padTop(12f)
        dialog.addCenteredTitleWithCloseButtonCommon(
            LOCALE_SERVICE.get("donate_token_title").toPBOLabel(
                font = "assets/ui/font/toxigenesis.ttf", size = 15, color = DialogColors.TITLE
            ) as Label,
            -8,
            20
        )
        dialog.updateCloseButtonStyle(V2UI.closeButtonStyle())
        dialog.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
        dialog.closeDialogWhenClickedOutside()
        dialog.setOptimalSizeAfterPackingBasedOnContent(contentTable)
        // The extra pack resizes the window to its preferred size, replacing the size set on the
        // line above.
        dialog.pack()
        return dialog
    }

    /**
     * Companion members are created once when the class is first used and are shared by all altar
     * dialogs; the locale service is public and static so other code can read the same altar
     * strings.
     */
    companion object {
        @JvmStatic
        val LOCALE_SERVICE: LocaleService = LocaleService.of("altar")
        private val NETWORK_SERVICE = ClientModule.getInstance(NetworkService::class.java)
        private val MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory::class.java)

        /**
         * Returns the dialog typed as PBOWindow; the caller is expected to add it to a stage.
         */
        fun getAltarRequestDialog(
            message: NetworkProtocol.NetworkMessage.AltarDonationInfoMessage,
            mapManager: MapManager,
        ): PBOWindow {
            return AltarDialog(message, mapManager)
        }

        // Accepts only whole numbers from 1 up to max
        @JvmStatic
        fun getValidationField(max: Int): VisValidatableTextField {
            return VisValidatableTextField { input ->
                try {
                    // Empty text, non-digits and numbers outside Int range throw
                    // NumberFormatException and count as invalid; e.g. with max 50, "50" passes
                    // while "0", "51" and "" fail, and a max below 1 rejects every input.
                    val value = input.toInt()
                    value in 1..max
                } catch (_: NumberFormatException) {
                    false
                }
            }
        }
    }
}
