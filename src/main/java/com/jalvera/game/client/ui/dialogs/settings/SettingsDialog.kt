/*
 * Builds a non-modal settings window with four tabs: gameplay, sound, graphics and controls. Each
 * tab shows a SettingsPanel inside one fixed-size table. Checking a tab button sets viewType and
 * calls addContent, which clears the table and has the mapped panel fill it again. The panel gets
 * callbacks that lock the tabs and the close action while it needs exclusive input. Escape, Back
 * and close() all go through one path, which asks whether to save if the current panel reports
 * edits. The companion object holds the slider and select-box styles that the panels share.
 */
package com.jalvera.game.client.ui.dialogs.settings

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.ui.Slider
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.scenes.scene2d.utils.TiledDrawable
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog
import com.jalvera.game.client.ui.hud.HUDManager
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

class SettingsDialog(
    private val mapManager: MapManager,
    private val ourPlayer: OurPlayer,
    private val camera: OrthographicCamera,
    private val stage: Stage,
    private val hudManager: HUDManager
) : PBOWindow(mapManager) {

    // Modern UI components
    private lateinit var gameplayButton: TextButton
    private lateinit var soundButton: TextButton
    private lateinit var graphicsButton: TextButton
    private lateinit var controlsButton: TextButton
    private val mainSettingsTable = VisTable()

    /**
     * The panel last passed to populate, read later by the close logic; it stays null only until
     * the first addContent.
     */
    private var currentPane: SettingsPanel? = null
    private var viewType = ViewType.GAMEPLAY
    private val tabsButtonGroup = ButtonGroup<TextButton>()
    /**
     * Holds one panel instance per view, reused on every tab switch, so populate runs again on the
     * same object each time its tab is shown.
     */
    private val panelMap = mutableMapOf<ViewType, SettingsPanel>()

    enum class ViewType {
        GAMEPLAY, SOUND, GRAPHICS, CONTROLS
    }

    /**
     * The order matters: panels must exist and the lateinit buttons must be assigned by
     * createContent before a tab is checked, and pack must follow addContent so the window size
     * includes the panel.
     */
    init {
        setupDialog()
        populatePanelsMap()
        createContent()
        addKeyboardListeners()
        // Checking the button goes through the ButtonGroup and its ChangeListener, so the gameplay
        // panel is selected as the starting tab.
        gameplayButton.isChecked = true
        addContent()
        pack()
        centerWindow()
    }

    private fun setupDialog() {
        setBackground(V2UI.getBackgroundForDialogsWithTint())
        addCenteredTitleWithCloseButtonCommon(
            LocaleService.COMMON.get("settings").toPBOLabel("assets/ui/font/toxigenesis.ttf", 18, DialogColors.TITLE),
            -8,
            20
        )
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)
        // A non-modal window does not block input to actors outside it on the stage.
        isModal = false
        padTop(20f)
    }

    private fun createContent() {
        // Create main content table
        val contentTable = VisTable()

        // Create modern tabs at the top
        val tabsTable = createTabsTable()
        // Empty cells 12 units high act as vertical spacers above and below the tab row.
        contentTable.add().height(12f).row()
        contentTable.add(tabsTable).expandX().fillX().top().row()

        // Add spacing
        contentTable.add().height(12f).row()

        // Add the main settings table
        contentTable.add(mainSettingsTable).width(400f).height(400f).expand().top().center()

        // The panel area is fixed at 400x400, so switching to a panel of a different size does not
        // resize the already packed window.
        add(contentTable).pad(12f)
    }

    private fun createTabsTable(): VisTable {
        val tabsTable = VisTable()

        // Create modern tab buttons
        gameplayButton = createModernTabButton("gameplay_settings")
        soundButton = createModernTabButton("sound_settings")
        graphicsButton = createModernTabButton("graphic_settings")
        controlsButton = createModernTabButton("keyboard_settings")

        // Add buttons to group
        tabsButtonGroup.setMaxCheckCount(1)
        // With a maximum of one checked button and ButtonGroup's default minimum of one, checking
        // a tab unchecks the previous one.
        tabsButtonGroup.add(gameplayButton)
        tabsButtonGroup.add(soundButton)
        tabsButtonGroup.add(graphicsButton)
        tabsButtonGroup.add(controlsButton)

        // Add listeners
        gameplayButton.addListener(object : ChangeListener() {
            // A ChangeEvent fires on the tab being unchecked as well as the one being checked, so
            // the isChecked guard reloads content only for the newly selected tab.
            override fun changed(event: ChangeEvent, actor: Actor) {
                if (gameplayButton.isChecked) {
                    viewType = ViewType.GAMEPLAY
                    addContent()
                }
            }
        })

        soundButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                if (soundButton.isChecked) {
                    viewType = ViewType.SOUND
                    addContent()
                }
            }
        })

        graphicsButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                if (graphicsButton.isChecked) {
                    viewType = ViewType.GRAPHICS
                    addContent()
                }
            }
        })

        controlsButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                if (controlsButton.isChecked) {
                    viewType = ViewType.CONTROLS
                    addContent()
                }
            }
        })

        // Calculate equal button sizes using centralized utility
        val buttonSize = V2UI.calculateOptimalButtonSize(gameplayButton)
        // Every tab takes the width measured from gameplayButton and a height of 30, so all four
        // are equal whatever their label lengths.
        val standardHeight = 30f

        // Add buttons to table with equal sizes
        tabsTable.add(gameplayButton).width(buttonSize.x).height(standardHeight).padRight(4f)
        tabsTable.add(soundButton).width(buttonSize.x).height(standardHeight).padRight(4f)
        tabsTable.add(graphicsButton).width(buttonSize.x).height(standardHeight).padRight(4f)
        tabsTable.add(controlsButton).width(buttonSize.x).height(standardHeight)

        // Disable controls button for non-desktop platforms
        if (Gdx.app.type != Application.ApplicationType.Desktop) {
            // A disabled tab cannot be clicked, and cycleTabs refuses to move onto it.
            controlsButton.isDisabled = true
        }

        return tabsTable
    }

    private fun createModernTabButton(labelKey: String): TextButton {
        return V2UI.SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE.get(labelKey)
            fontSize = 14
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            fontColor = DialogColors.TEXT_PRIMARY
            tintColor = DialogColors.INFO
            canBeChecked = true
        }.build()
    }

    private fun populatePanelsMap() {
        panelMap[ViewType.GAMEPLAY] = GameplaySettings()
        panelMap[ViewType.SOUND] = SoundSettingsNew()
        panelMap[ViewType.GRAPHICS] = GraphicsSettingsNew(stage, hudManager)
        panelMap[ViewType.CONTROLS] = KeyboardSettings()
    }

    /**
     * Clears the previous panel's actors before the new panel fills mainSettingsTable, so content
     * from two panels never stacks.
     */
    private fun addContent() {
        mainSettingsTable.clear()
        currentPane = panelMap[viewType]
        // The two lambdas let the panel lock and unlock the tabs and closing, for example while it
        // waits for input; passing this gives the panel its host window.
        currentPane?.populate(
            mainSettingsTable,
            ourPlayer,
            { disableTabs() },
            { enableTabs() },
            camera,
            stage,
            this
        )
    }

    /**
     * Closing stays blocked until the panel calls the matching enableTabs callback.
     */
    private fun disableTabs() {
        tabsButtonGroup.buttons.forEach { it.isDisabled = true }
        setCanClose(false)
    }

    private fun enableTabs() {
        tabsButtonGroup.buttons.forEach { it.isDisabled = false }
        setCanClose(true)
    }

    private fun addKeyboardListeners() {
        addListener(object : InputListener() {
            override fun keyDown(event: InputEvent, keycode: Int): Boolean {
                return when (keycode) {
                    Input.Keys.BACK, Input.Keys.ESCAPE -> {
                        showCloseConfirmationOrCloseIfPossible()
                        true
                    }
                    Input.Keys.TAB -> {
                        // Cycle through tabs
                        cycleTabs()
                        true
                    }
                    else -> false
                }
            }
        })
    }

    /**
     * Moves to the next tab with wraparound. For example, from index 2 (graphics) of 4 it goes to
     * (2+1)%4 = 3 (controls). If nothing is checked, indexOf gives -1 and the next index is 0. If
     * the next tab is disabled, the selection does not move, so on non-desktop Tab stops at
     * graphics and never wraps back.
     */
    private fun cycleTabs() {
        val currentButtons = tabsButtonGroup.buttons
        val currentIndex = currentButtons.indexOf(tabsButtonGroup.checked)
        val nextIndex = (currentIndex + 1) % currentButtons.size
        val nextButton = currentButtons[nextIndex]

        if (!nextButton.isDisabled) {
            nextButton.isChecked = true
        }
    }

    /**
     * Routes the window's close action through the save prompt instead of closing at once.
     */
    override fun close() {
        showCloseConfirmationOrCloseIfPossible()
    }

    private fun showCloseConfirmationOrCloseIfPossible() {
        val pane = currentPane
        // The prompt appears only when a panel is shown, reports itself initialised and has
        // pending edits; otherwise the window just fades out.
        if (pane != null && pane.initialised() && pane.isUpdated) {
            // The prompt goes onto the stage rather than into this window, so it stays visible
            // while this window fades out.
            PBOYesNoDialog(
                "",
                LOCALE_SERVICE.get("do_you_want_to_save_your_settings"),
                object : PBOYesNoDialog.OnlyYesNoListener {
                    override fun yes() {
                        // Yes saves the current panel before fading out; only that panel's save is
                        // called, not the other tabs'.
                        pane.save()
                        fadeOut()

                        // For the graphics tab, a restart message appears both in chat and as a
                        // toast after saving.
                        if (viewType == ViewType.GRAPHICS) {
                            ClientModule.getClientNotificationService().showChatNotification(
                                LOCALE_SERVICE.get("restart_client_message")
                            )
                            ClientModule.getClientNotificationService().showToast(
                                LOCALE_SERVICE.get("restart_client_message")
                            )
                        }
                    }

                    override fun no() {
                        // No resets the panel with setToDefault before closing, dropping its
                        // pending edits.
                        pane.setToDefault()
                        fadeOut()
                    }
                }
            ).fadeIn().also { stage.addActor(it) }
        } else {
            fadeOut()
        }
    }

    /**
     * Returns the dialog itself typed as PBOWindow.
     */
    fun getContainerWindow(): PBOWindow {
        return this
    }

    companion object {
        /**
         * The "settings" locale namespace is internal so the panels in this module can look up
         * their own strings with it.
         */
        internal val LOCALE_SERVICE = LocaleService.of("settings")

        @JvmStatic
        fun getSettingsSliderStyle(): Slider.SliderStyle {
            val sliderStyle = Slider.SliderStyle()
            sliderStyle.background = TextureRegionDrawable(getRegion("settings_slider_back"))
            sliderStyle.knobDown = TextureRegionDrawable(getRegion("settings_slider_knob_clicked"))
            sliderStyle.knobOver = TextureRegionDrawable(getRegion("settings_slider_knob_hover"))
            // A TiledDrawable's minimum width would otherwise come from its region, so setting it
            // to 0 lets the filled ribbon shrink to nothing at the slider's minimum.
            sliderStyle.knobBefore = TiledDrawable(getRegion("settings_slider_ribbon")).apply {
                minWidth = 0f
            }
            sliderStyle.knob = TextureRegionDrawable(getRegion("settings_slider_knob"))
            // The disabled background and ribbon use the same fixed tint, while the disabled knob
            // reuses the clicked-knob image untinted.
            sliderStyle.disabledBackground = TextureRegionDrawable(getRegion("settings_slider_back")).tint(Color.valueOf("383838"))
            sliderStyle.disabledKnob = TextureRegionDrawable(getRegion("settings_slider_knob_clicked"))
            sliderStyle.disabledKnobBefore = TiledDrawable(getRegion("settings_slider_ribbon")).tint(Color.valueOf("383838"))
            return sliderStyle
        }

        @JvmStatic
        fun getSelectBoxStyle(): SelectBox.SelectBoxStyle {
            // Panels get the shared mini select-box style from UIUtils instead of defining their
            // own.
            return UIUtils.getDefaultMiniSelectBoxStyle()
        }

        @JvmStatic
        fun getRegion(name: String): TextureRegionDrawable {
            return UIUtils.getTextureRegion(name)
        }
    }
}
