/*
 * Builds a popup window where the player types a party name and sends a create-party request over
 * TCP. The init block builds the content table, sizes and styles the window, adds it to the stage,
 * then places it relative to the party button. The name field is registered with a FormValidator,
 * so the validator from createNameValidator decides whether the create button is enabled and what
 * the error label shows. Clicking create sends the trimmed name, locks the form and shows a busy
 * bar. The field's look comes from nine-patch regions in the atlas loaded when the dialog is
 * constructed.
 */
package com.jalvera.game.client.ui.dialogs.playerparty

import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.VisUI
import com.kotcrab.vis.ui.util.form.FormInputValidator
import com.kotcrab.vis.ui.util.form.FormValidator
import com.kotcrab.vis.ui.widget.BusyBar
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisTextField
import com.kotcrab.vis.ui.widget.VisValidatableTextField
import com.jalvera.common.language.CussWordFilter
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.util.FontManager
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.toPBOLabel
import java.util.regex.Pattern

/**
 * A dialog for creating a new party.
 * Contains input field for party name and create button.
 */
class PlayerPartyCreateDialog(
    stage: Stage,
    mapManager: MapManager,
    partyButton: VisImageButton
) : PBOWindow(mapManager) {

    /**
     * Declared above the init block, so it is initialized first and is ready when createContent
     * calls createTextFieldStyle.
     */
    private val atlas: TextureAtlas = ClientModule.getInjector().mainAssetLoader.get(
        "assets//ui/modules/playerparty/playerparty.atlas",
        TextureAtlas::class.java
    )

    init {
        // Apply background style
        background = V2UI.getBackgroundForDialogsWithTint()

        // Create main content
        val content = createContent()
        // The content cell grows with the window but never shrinks below 300 by 220.
        add(content).minWidth(300f).minHeight(220f).grow().fill()
        pad(12f)

        // Add title
        addCenteredTitleWithCloseButtonCommon(
            LocaleService.COMMON.get("create_party").toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                16,
                DialogColors.TITLE
            ), -8, 20
        )

        // Update close button style and apply nine-patch popup window style
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)

        // Setup window properties
        pack()
        stage.addActor(this)
        centerWindow()
        closeDialogWhenClickedOutside()

        // Position the dialog
        this.positionBasedOnTarget(partyButton)
    }

    private fun createContent(): VisTable {
        val root = VisTable()

        // Create the button using SquareTextButtonBuilder
        val createButton = V2UI.SquareTextButtonBuilder().apply {
            text = LocaleService.COMMON.get("create")
            fontSize = 12
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.INFO
        }.build()

        // Display the error message in the window if something happens.
        val errorMessage = "".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.ERROR)

        // Form validator for creating a party.
        val formValidator = FormValidator(createButton, errorMessage)

        // Use the name validator which raises an error on cuss words or invalid names
        val partyNameField = VisValidatableTextField("", createTextFieldStyle()).apply {
            addValidator(createNameValidator())
            messageText = LocaleService.COMMON.get("party_name")
            // Runs on each typed key, keeping focus in the field and the cursor after the last
            // character.
            setTextFieldListener { _, _ ->
                focusField() // Gets focus again
                setCursorAtTextEnd()
            }
        }
        // Once registered, the validator re-checks this field as it changes, disabling the create
        // button and writing the validator's message into errorMessage while the name is invalid.
        formValidator.add(partyNameField)

        // Informational Label
        val information = LocaleService.COMMON.get("party_information")
            .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12)
            .apply {
                setWrap(true)
                setAlignment(Align.center)
            }

        // Empty cells with a fixed height act as 12-unit vertical spacers between the visible
        // rows.
        root.add().height(12f).row()
        root.add(information).center().growX().row()
        root.add().height(12f).row()
        root.add(partyNameField).center().width(200f).height(30f).row()

        errorMessage.apply {
            setAlignment(Align.center)
            setWrap(true)
        }
        root.add().height(12f).row()
        root.add(errorMessage).center().growX().row()

        root.add().height(12f).row()

        root.add(createButton).width(100f).row()

        root.add().height(12f).row()

        // An empty table that reserves a 10-unit row, so the layout does not jump when the busy
        // bar is added after a click.
        val busyBar = VisTable()
        root.add(busyBar).growX().height(10f).row()

        createButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // The validator allows only letters and digits, so trimming leaves an accepted
                // name unchanged.
                NETWORK_SERVICE.sendTcp(
                    MESSAGE_FACTORY.getCreatePlayerPartyRequestMessage(
                        partyNameField.text.trim()
                    )
                )
                // Disabling the button stops it from firing further change events, and disabling
                // the field keeps the sent name from being edited while the request is pending.
                createButton.isDisabled = true
                partyNameField.isDisabled = true
                busyBar.add(BusyBar()).growX().row()
            }
        })

        return root
    }

    /**
     * Creates a VisTextFieldStyle using custom 9-patch textures
     */
    private fun createTextFieldStyle(): VisTextField.VisTextFieldStyle {
        val style = VisTextField.VisTextFieldStyle()

        // Apply 9-patch backgrounds
        style.background = atlas.getNinePatchRegion("textinput")
        style.backgroundOver = atlas.getNinePatchRegion("textinputhover")
        style.focusedBackground = atlas.getNinePatchRegion("textinputfocused")
        style.errorBorder = atlas.getNinePatchRegion("textinputerror")
        // The same 5-unit left inset on all four drawables keeps the text from shifting as the
        // field moves between normal, hover, focused and error states.
        style.background.leftWidth = 5f
        style.backgroundOver.leftWidth = 5f
        style.focusedBackground.leftWidth = 5f
        style.errorBorder.leftWidth = 5f

        // Apply font settings
        style.font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12)
        style.fontColor = DialogColors.TEXT_PRIMARY

        // Use default cursor and selection
        style.cursor = VisUI.getSkin().get(VisTextField.VisTextFieldStyle::class.java).cursor
        style.selection = VisUI.getSkin().get(VisTextField.VisTextFieldStyle::class.java).selection

        return style
    }

    private fun createNameValidator(): FormInputValidator {
        // The localized message passed here is what the form validator shows in the error label
        // when this check fails.
        return object : FormInputValidator(LocaleService.COMMON.get("party_name_invalid")) {
            override fun validate(input: String): Boolean {
                // The whole input must match the pattern, so names run from 3 to 20 characters.
                // For example, "ab1" passes; "ab", "1abc" and "ab c" fail the pattern; a
                // 21-character name fails the length check. A name that matches can still be
                // rejected by the word filter.
                return PATTERN.matcher(input).matches()
                        && !input.isBlank()
                        && input.length <= 20
                        && !CussWordFilter.shouldNotPass(input)
            }
        }
    }

    companion object {
        /**
         * Used with matches(), so the word boundaries sit at the string's ends: one letter, then
         * at least two letters or digits, with no spaces or symbols.
         */
        private const val PARTY_NAME_PATTERN = "\\b[a-zA-Z][a-zA-Z0-9]{2,}\\b"
        private val PATTERN: Pattern = Pattern.compile(PARTY_NAME_PATTERN)

        // Services
        private val NETWORK_SERVICE = ClientModule.getInstance(NetworkService::class.java)
        /**
         * Fetched once when the companion object initializes and shared by every dialog instance.
         */
        private val MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory::class.java)
    }

}
