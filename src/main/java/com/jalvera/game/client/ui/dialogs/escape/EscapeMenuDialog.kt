/*
 * Shows the in-game escape menu as a window with three stacked buttons: settings, account and
 * quit. A dimming image that fills the stage is added when the menu is built and removed by the
 * menu's closing action. Each button fades the menu out first. Settings hands off to the HUD's
 * player panel, account sends an account-details request over TCP, and quit asks for confirmation
 * with a yes/no dialog. While that dialog is open, the map manager is told a dialog is shown. Yes
 * exits the app, and no or cancel clear that flag.
 */
package com.jalvera.game.client.ui.dialogs.escape

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.util.dialog.OptionDialogListener
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog
import com.jalvera.game.client.ui.hud.HUDManager
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel

class EscapeMenuDialog(
    private val ourPlayer: OurPlayer,
    stage: Stage,
    private val mapManager: MapManager,
    private val gameCamera: OrthographicCamera,
    private val hudManager: HUDManager
) : PBOWindow(mapManager) {

    companion object {
        /**
         * Lives in the companion object, so every EscapeMenuDialog reuses this one overlay image
         * rather than making its own.
         */
        private val darkImage =
            VisImage(UIUtils.getNinePatch("tinted_button_patch")).apply { setFillParent(true) }
    }

    init {
        // The overlay is added when the menu is built. The closing action below is the only place
        // here that removes it.
        stage.addActor(darkImage)
        background = V2UI.getBackgroundForDialogsWithTint()

        val content = createContentTable()
        add(content)
            .pad(12f)

        // This top padding is counted again as the extra 16 in the height passed to setSize below.
        padTop(16f)

        val titleTable = addCenteredTitleWithCloseButtonCommon(
            LocaleService.COMMON.get("escape_menu").toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                18,
                DialogColors.TITLE
            ), -8, 20
        )
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
        // Clicking outside the window closes it, which also runs the closing action that removes
        // the overlay.
        closeDialogWhenClickedOutside()

        addClosingAction {
            darkImage.remove()
        }

        // pack lays out the children, so the preferred sizes read on the next lines are up to
        // date.
        pack()
        // The width is the largest of the title width, the content width plus 20, and 180. For a
        // title of 150 and content of 140 that gives max(150, 160, 180) = 180.
        val computedWidth = titleTable.prefWidth.coerceAtLeast(content.prefWidth + 20f).coerceAtLeast(180f)
        setSize(computedWidth, content.prefHeight + titleTable.prefHeight + 16f)

        centerWindow()
    }

    /**
     * Builds three buttons of 120 by 40, each on its own row, with empty 10-pixel rows between
     * them.
     */
    private fun createContentTable() = VisTable().apply {
        val settingsButton = V2UI.SquareTextButtonBuilder().apply {
            text = LocaleService.COMMON.get("settings")
            fontSize = 14
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            fontColor = DialogColors.TEXT_PRIMARY
        }.build().apply {
            addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    this@EscapeMenuDialog.fadeOut()
                    // The menu fades out before the settings dialog opens, so the two are not
                    // shown together.
                    hudManager.bottomLeftPlayerPanel.handleSettingsDialogOpenRequest()
                }
            })
        }

        val accountButton = V2UI.SquareTextButtonBuilder().apply {
            text = LocaleService.COMMON.get("account_settings")
            fontSize = 14
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            fontColor = DialogColors.TEXT_PRIMARY
        }.build().apply {
            addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    this@EscapeMenuDialog.fadeOut()
                    // This only sends the request; no window is opened here.
                    ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory().getAccountDetailsRequestMessage())
                }
            })
        }

        val closeGameButton = V2UI.SquareTextButtonBuilder().apply {
            text = LocaleService.COMMON.get("quit")
            fontSize = 14
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            fontColor = DialogColors.TEXT_PRIMARY
            tintColor = DialogColors.ERROR
        }.build().apply {
            addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    this@EscapeMenuDialog.fadeOut()
                    // The flag is set before the confirmation appears. Only no and cancel set it
                    // back to false; yes ends the app instead.
                    mapManager.dialogShown(true)
                    // The confirmation goes onto the quit button's stage
                    this@apply.stage.addActor(
                        PBOYesNoDialog(
                            LocaleService.COMMON.get("quit"),
                            LocaleService.COMMON.get("quit_game_question"),
                            object : OptionDialogListener {
                                override fun yes() {
                                    // Exits the whole application without first clearing the
                                    // dialog flag.
                                    Gdx.app.exit()
                                }

                                override fun no() {
                                    mapManager.dialogShown(false)
                                }

                                override fun cancel() {
                                    mapManager.dialogShown(false)
                                }
                            }).fadeIn()
                    )
                }
            })
        }

        add(settingsButton).width(120f).height(40f).row()
        add().height(10f).row()
        add(accountButton).width(120f).height(40f).row()
        add().height(10f).row()
        add(closeGameButton).width(120f).height(40f).row()
    }
}
