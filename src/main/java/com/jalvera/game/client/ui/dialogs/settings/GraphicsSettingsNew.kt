/*
 * Builds the graphics settings panel inside a scrollable scene2d table and keeps its widgets in
 * step with a GraphicsSettingsData record loaded from and saved to JSON through
 * GraphicsSettingsIO. `populate` runs the steps in a fixed order: it creates the widgets, copies
 * the saved values into them, lays out the rows, and only then attaches listeners. After that, any
 * edit reveals the Apply and Cancel buttons. Apply writes the widget values back, persists them
 * and pushes them to the map manager, viewport, camera and accessibility shader. Cancel, or
 * removing the panel while edits are pending, reloads the saved file into the widgets. Dialog and
 * panel tint colours are held as working `Color` values that can be exported or imported as a JSON
 * TintTheme through popup windows, and every method that touches the lateinit widgets needs
 * `populate` to have run first.
 */
package com.jalvera.game.client.ui.dialogs.settings

import com.badlogic.gdx.Application.ApplicationType
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable
import com.badlogic.gdx.utils.Array
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.kotcrab.vis.ui.widget.ScrollableTextArea
import com.kotcrab.vis.ui.widget.VisSlider
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisTextButton
import com.kotcrab.vis.ui.widget.color.ColorPicker
import com.kotcrab.vis.ui.widget.color.ColorPickerListener
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.ViewportUtils
import com.jalvera.game.client.ui.accessibility.AccessibilityShaderManager
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.ZoomChangeListener
import com.jalvera.game.client.ui.hud.HUDManager
import com.jalvera.game.client.util.OFF_WHITE
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.V2UI.SelectBoxBuilder
import com.jalvera.game.client.util.V2UI.SquareTextButtonBuilder

/**
 * Graphics settings panel implementation.
 *
 * Contains all display and performance options including:
 * - Resolution and fullscreen settings
 * - UI and game scaling
 * - Visual effects (vsync, lights, particles)
 * - Anti-aliasing
 * - Accessibility features
 * - UI customization and theming
 */
class GraphicsSettingsNew(
    private val stage: Stage,
    private val hudManager: HUDManager,
) : SettingsPanel {

    /**
     * Set by `populate`. `checkForWindowResize` and `initialised()` read it, because none of the
     * lateinit widgets exist before `populate` runs.
     */
    private var isInitialised = false

    // Last seen window size, used to detect window resizes
    private var lastKnownWidth = 0
    /**
     * Both fields start at 0 and are first set in `populate`, so resize detection compares against
     * the window size at the time the panel was built.
     */
    private var lastKnownHeight = 0

    /**
     * Baseline of saved values, loaded once at construction. `isUpdated` compares the widgets
     * against it, `save` writes widget values into it before persisting, and `setToDefault`
     * replaces it with a fresh load from disk.
     */
    private var settingsData: GraphicsSettingsData = loadSettings()
    /**
     * Working dialog tint, which is not persisted until `save`. The white start value is replaced
     * in `initializeUIElements` with the colour parsed from `settingsData.dialogTint`.
     */
    private var dialogTintColor: Color = Color.WHITE
    /**
     * Working tint per panel type, keyed by the keys of PANEL_DISPLAY_KEYS. It is filled in
     * `initializeUIElements`, changed by the colour picker, theme import and reset paths, and only
     * written to `settingsData.panelTints` by `save`.
     */
    val panelTintColors: MutableMap<String, Color> = mutableMapOf()
    /**
     * One indicator button per PANEL_DISPLAY_KEYS key. The `!!` lookups in
     * `addUICustomizationSection` and the per-button picker listeners depend on this map being
     * filled in `initializeUIElements` first.
     */
    private val panelTintButtons: MutableMap<String, TextButton> = mutableMapOf()

    /**
     * All lateinit widgets below are created in `initializeUIElements`, and reading any of them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var fullScreenCheckBox: CheckBox
    private lateinit var vSyncCheckBox: CheckBox
    private lateinit var resolutionSelectBox: SelectBox<String>
    private lateinit var antiAliasSelectBox: SelectBox<String>
    private lateinit var dynamicLightsCheckBox: CheckBox
    private lateinit var particlesAndWeatherCheckBox: CheckBox
    private lateinit var draggablePanelsCheckBox: CheckBox
    private lateinit var uiScaleSlider: VisSlider
    private lateinit var gameZoomSlider: VisSlider
    private lateinit var useCustomDialogScaleCheckBox: CheckBox
    private lateinit var battleDialogScaleSlider: VisSlider
    private lateinit var partyDialogScaleSlider: VisSlider
    private lateinit var dialogTintButton: TextButton
    private lateinit var dialogStyleSelectBox: SelectBox<String>
    private lateinit var accessibilityModeSelectBox: SelectBox<AccessibilityShaderManager.AccessibilityMode>
    private lateinit var exportThemeButton: TextButton
    private lateinit var importThemeButton: TextButton
    private lateinit var resetPanelPositionsButton: TextButton

    /**
     * Apply and Cancel start hidden. `setActionButtonsVisibility` shows them after an edit, and
     * their own handlers hide them again.
     */
    private lateinit var applyButton: TextButton
    private lateinit var cancelButton: TextButton

    /**
     * Tracks the resolution last chosen in the select box, or the one found by
     * `checkForWindowResize`. `save` stores it as `resolutionWidth` and `resolutionHeight`, and
     * `isUpdated` includes it in the comparison.
     */
    private var windowedResolutionWidth: Int = 0  // Default value
    private var windowedResolutionHeight: Int = 0 // Default   value
    /**
     * Filled by `setDefaultWindowedResolution` and used only by `setToDefaultSettings` to pick the
     * resolution entry.
     */
    private var defaultWindowedResolutionWidth: Int = 0
    private var defaultWindowedResolutionHeight: Int = 0
    /**
     * Stays null until `populate`, and `updateCameraZoom` does nothing while it is null.
     */
    private var gameCamera: OrthographicCamera? = null

    override fun populate(
        parent: Table,
        ourPlayer: OurPlayer,
        disableClosingTask: Runnable,
        enableClosingTask: Runnable,
        gameCamera: OrthographicCamera,
        stage: Stage,
        dialog: SettingsDialog,
    ) {
        // The camera is stored before any listener exists, so later zoom changes from the slider,
        // `save` or a reset can reach it.
        this.gameCamera = gameCamera
        this.isInitialised = true
        // Records the window size as the baseline that `checkForWindowResize` compares against.
        lastKnownWidth = Gdx.graphics.getWidth()
        lastKnownHeight = Gdx.graphics.getHeight()

        val setDefaultSettingsButton = SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE["restore_default"]
            fontSize = 14
            tintColor = DialogColors.WARNING
        }.build()

        // Apply is tinted as a success action and hidden until some widget reports a change.
        applyButton = SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE["apply"]
            fontSize = 14
            tintColor = DialogColors.SUCCESS
        }.build().apply { isVisible = false }

        cancelButton = SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE["cancel"]
            fontSize = 14
            tintColor = DialogColors.ERROR
        }.build().apply { isVisible = false }

        // Overriding `remove` means that whenever this panel is taken out of its parent with
        // unsaved edits, the widgets are first reverted to the saved file. Edits that were never
        // applied therefore do not survive into the next showing, and any live effects such as
        // camera zoom are put back too.
        val graphicsRootTable: VisTable = object : VisTable() {
            override fun remove(): Boolean {
                if (isUpdated()) {
                    setToDefault()
                }
                return super.remove()
            }
        }

        // Order matters here. `loadCurrentSettings` writes into the widgets created by
        // `initializeUIElements` and clamps the UI scale against the limits that
        // `initializeUIElements` has just recalculated.
        initializeUIElements()
        loadCurrentSettings()

        // Each settings row has three columns: a label 160 wide, a 32-wide spacer and the control.
        // Rows are separated by 16-high empty rows.
        val spaceBetween = 32f
        val gapBetweenActors = 16f
        val widthOfLabels = 160f

        val graphicsSettingsTable = VisTable()

        val titleTable = VisTable().apply {
            add(LOCALE_SERVICE["graphic_settings"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 16, OFF_WHITE)).padTop(
                gapBetweenActors
            ).row()
            add().height(8f)
        }
        // The title occupies the first row, and an empty cell of `spaceBetween` height follows on
        // the same row before it is closed.
        graphicsRootTable.add(titleTable).expandX().center()
        graphicsRootTable.add().height(spaceBetween).row()

        // All three sections append to the same inner table, so their order on screen is standard
        // settings, then accessibility, then UI customisation.
        addStandardGraphicsSettings(
            table = graphicsSettingsTable,
            widthOfLabels = widthOfLabels,
            spaceBetween = spaceBetween,
            gapBetweenActors = gapBetweenActors,
        )

        addAccessibilitySection(
            table = graphicsSettingsTable,
            widthOfLabels = widthOfLabels,
            spaceBetween = spaceBetween,
            gapBetweenActors = gapBetweenActors,
        )

        addUICustomizationSection(
            table = graphicsSettingsTable,
            widthOfLabels = widthOfLabels,
            spaceBetween = spaceBetween,
            gapBetweenActors = gapBetweenActors,
        )

        val defaultButtonTable = VisTable()

        val cancelButtonSize = V2UI.calculateOptimalButtonSize(cancelButton)
        val applyButtonSize = V2UI.calculateOptimalButtonSize(applyButton)
        val defaultButtonSize = V2UI.calculateOptimalButtonSize(setDefaultSettingsButton)
        // The button row holds Cancel, a gap, Apply, a gap and Restore Default pushed to the
        // right, then a trailing gap. An empty row of `gapBetweenActors` height sits beneath it.
        defaultButtonTable.add(cancelButton).size(cancelButtonSize.x, cancelButtonSize.y).expandX()
            .left()
        defaultButtonTable.add().width(gapBetweenActors)
        defaultButtonTable.add(applyButton).size(applyButtonSize.x, applyButtonSize.y).expandX()
            .left()
        defaultButtonTable.add().width(gapBetweenActors)
        defaultButtonTable.add(setDefaultSettingsButton)
            .size(defaultButtonSize.x, defaultButtonSize.y).expandX().right()
        defaultButtonTable.add().width(gapBetweenActors).row()
        defaultButtonTable.add().height(gapBetweenActors)

        // Giving the scroll pane the stage's scroll focus sends mouse-wheel events to it.
        val controllersScrollPane = UIUtils.getBasicScrollPane(graphicsSettingsTable)
        stage.scrollFocus = controllersScrollPane

        // The settings list is shown through a fixed 340 by 300 viewport, with the button row
        // docked below it.
        graphicsRootTable.add(controllersScrollPane).height(300f).width(340f).row()
        graphicsRootTable.add(defaultButtonTable).height(80f).expandY().bottom()

        // Listeners are attached only after `loadCurrentSettings` has set the initial widget
        // values. Those assignments therefore do not trigger change handlers that would reveal
        // Apply and Cancel or move the camera.
        setupButtonListeners(setDefaultSettingsButton)
        // The whole panel is fixed at 380 high and pinned to the top of the parent cell.
        parent.add(graphicsRootTable).grow().height(380f).top()
    }

    /**
     * Creates every widget, sets slider ranges and select box items, and seeds the tint colours
     * from `settingsData`. It does not select values from the saved data except for the tint
     * colours.
     */
    private fun initializeUIElements() {
        val settingsSliderStyle = SettingsDialog.getSettingsSliderStyle()

        // Recalculate scale limits based on current window size
        ViewportUtils.recalculateScaleLimits()

        // The slider range comes from ViewportUtils after the recalculation above, so it depends
        // on the window size when the panel is built. `setToDefaultSettings` refreshes it later
        // with `setRange`.
        uiScaleSlider = VisSlider(
            ViewportUtils.getUiScaleMin(),
            ViewportUtils.getUiScaleMax(),
            0.1f,
            false,
            settingsSliderStyle,
        )
        V2UI.addSliderValueTooltip(uiScaleSlider, "%.0f%%", 100f)
        // Zoom runs from 1 to 3 in steps of 0.2. `updateCameraZoom` uses the reciprocal, so a
        // value of 2.0 gives `camera.zoom` 0.5.
        gameZoomSlider = VisSlider(1f, 3.0f, 0.2f, false, settingsSliderStyle)
        V2UI.addSliderValueTooltip(gameZoomSlider, "%.1fx")

        useCustomDialogScaleCheckBox = CheckBox("", V2UI.checkBoxStyle())
        // Both dialog scale sliders run from 0.5 to 2.0 in steps of 0.25. They are only enabled
        // while the custom dialog scale box is checked.
        battleDialogScaleSlider = VisSlider(0.5f, 2.0f, 0.25f, false, settingsSliderStyle)
        V2UI.addSliderValueTooltip(battleDialogScaleSlider, "%.0f%%", 100f)
        partyDialogScaleSlider = VisSlider(0.5f, 2.0f, 0.25f, false, settingsSliderStyle)
        V2UI.addSliderValueTooltip(partyDialogScaleSlider, "%.0f%%", 100f)

        fullScreenCheckBox = CheckBox("", V2UI.checkBoxStyle())

        dynamicLightsCheckBox = CheckBox("", V2UI.checkBoxStyle())
        particlesAndWeatherCheckBox = CheckBox("", V2UI.checkBoxStyle())

        // Items are strings with an "x" suffix. `loadCurrentSettings` builds the selection as
        // "${antiAlias}x", while `save` and `isUpdated` strip the suffix and parse the number, so
        // "4x" becomes 4.
        antiAliasSelectBox = SelectBoxBuilder<String>().build()
        Array<String>().run {
            add("0x")
            add("2x")
            add("4x")
            add("8x")
            antiAliasSelectBox.items = this
        }

        resolutionSelectBox = SelectBoxBuilder<String>().build()

        vSyncCheckBox = CheckBox("", V2UI.checkBoxStyle())

        // Parses the saved hex string with `Color.valueOf`. A malformed string makes this throw
        // during `populate`.
        dialogTintColor = Color.valueOf(settingsData.dialogTint)

        // Each known panel type gets its saved colour, or white when the saved map has no entry
        // for it. Entries in the saved map for unknown panel types are ignored here.
        PANEL_DISPLAY_KEYS.keys.forEach { panelType ->
            val colorString = settingsData.panelTints[panelType] ?: DEFAULT_UI_TINT
            panelTintColors[panelType] = Color.valueOf(colorString)
        }

        dialogTintButton = createColorIndicatorButton(dialogTintColor)

        dialogStyleSelectBox = SelectBoxBuilder<String>().build()
        // Items are the localised names of each DialogStyle, so the selection is mapped back to an
        // enum only by text in `getDialogStyleFromSelection`.
        Array<String>().run {
            DialogStyle.values().forEach { style ->
                add(LOCALE_SERVICE[style.localeKey])
            }
            dialogStyleSelectBox.items = this
        }

        // Builds one indicator button per panel from the colours filled just above, which is why
        // the `!!` cannot fail for these keys.
        PANEL_DISPLAY_KEYS.forEach { (panelType, _) ->
            val button = createColorIndicatorButton(panelTintColors[panelType]!!)
            panelTintButtons[panelType] = button
        }

        exportThemeButton = SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE["export_theme"]
            fontSize = 12
            fontColor = DialogColors.TEXT_PRIMARY
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.INFO
        }.build()

        importThemeButton = SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE["import_theme"]
            fontSize = 12
            fontColor = DialogColors.TEXT_PRIMARY
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.SUCCESS
        }.build()

        draggablePanelsCheckBox = CheckBox("", V2UI.checkBoxStyle())

        resetPanelPositionsButton = SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE["reset_panel_positions"]
            fontSize = 12
            fontColor = DialogColors.TEXT_PRIMARY
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.WARNING
        }.build()

        // The select box holds the enum values themselves rather than strings, so `save` can store
        // the selected value's `name` directly.
        accessibilityModeSelectBox = SelectBoxBuilder<AccessibilityShaderManager.AccessibilityMode>().build()
        Array<AccessibilityShaderManager.AccessibilityMode>().run {
            AccessibilityShaderManager.AccessibilityMode.entries.forEach { mode -> add(mode) }
            accessibilityModeSelectBox.items = this
        }
    }

    /**
     * Copies `settingsData` into the freshly created widgets, clamps the UI scale to the current
     * limits, and builds the resolution list so that the saved resolution is always present and
     * selected.
     */
    private fun loadCurrentSettings() {
        fullScreenCheckBox.isChecked = settingsData.fullScreen
        vSyncCheckBox.isChecked = settingsData.vSync
        dynamicLightsCheckBox.isChecked = settingsData.dynamicLights
        particlesAndWeatherCheckBox.isChecked = settingsData.particleWeather

        // Validate and clamp UI scale against current min/max limits
        val validatedUiScale = settingsData.uiScale.coerceIn(
            ViewportUtils.getUiScaleMin(),
            ViewportUtils.getUiScaleMax()
        )

        // If the value was invalid (outside limits), update settings and save it
        // This prevents showing an invalid value to the user and ensures the max limit are enforced
        if (validatedUiScale != settingsData.uiScale) {
            // For example, a saved scale of 2.5 against a current maximum of 2.0 shows 2.0 on the
            // slider, and the file is rewritten with 2.0 at once, without waiting for Apply.
            settingsData.uiScale = validatedUiScale
            saveSettings(settingsData)
            ClientModule.getClientNotificationService().showToast(LOCALE_SERVICE["ui_scale_adjusted_for_screen"])
        }

        uiScaleSlider.value = validatedUiScale

        gameZoomSlider.value = settingsData.gameZoom
        useCustomDialogScaleCheckBox.isChecked = settingsData.useCustomDialogScale
        battleDialogScaleSlider.value = settingsData.battleDialogScale
        partyDialogScaleSlider.value = settingsData.partyDialogScale
        battleDialogScaleSlider.isDisabled = !settingsData.useCustomDialogScale
        partyDialogScaleSlider.isDisabled = !settingsData.useCustomDialogScale

        // A saved value with no matching item, for example 16, selects nothing new. libGDX
        // SelectBox then selects the first item instead.
        antiAliasSelectBox.selected = "${settingsData.antiAlias}x"

        dialogStyleSelectBox.selected = LOCALE_SERVICE[settingsData.dialogStyle.localeKey]
        draggablePanelsCheckBox.isChecked = settingsData.draggablePanels

        // A saved mode name that matches no enum entry falls back to NORMAL rather than failing.
        accessibilityModeSelectBox.selected = AccessibilityShaderManager.AccessibilityMode.entries.find {
            it.name == settingsData.accessibilityMode
        } ?: AccessibilityShaderManager.AccessibilityMode.NORMAL

        // Changes the left inset of the shared background drawable of the resolution select box
        // style.
        resolutionSelectBox.style.background.leftWidth = 4f

        val resList: Array<String> = Array()
        // On windowed desktop the list may begin with the current window size marked " (Current)"
        // when that size is not a standard one.
        val resolutions = getResolutions()
        for (res: String in resolutions) {
            resList.add(res)
        }

        windowedResolutionWidth = settingsData.resolutionWidth
        windowedResolutionHeight = settingsData.resolutionHeight
        // For example, a saved 1000 by 700 becomes "1000x700", which is the string both checks
        // below look for.
        val savedResolution = "${windowedResolutionWidth}x$windowedResolutionHeight"

        // Only add if it's not already in the list (checking both formats)
        if (!resList.contains(savedResolution, false) &&
            !resList.contains("$savedResolution (Current)", false)) {
            // Add at position 0 without suffix
            resList.insert(0, savedResolution)
        }

        // When the saved resolution is in neither form, it has already been inserted at index 0,
        // so the list always contains a plain entry for it unless it was only present with the "
        // (Current)" suffix.
        resolutionSelectBox.items = resList
        // The default windowed resolution is chosen from the final list, including any saved entry
        // inserted above.
        setDefaultWindowedResolution(resList)

        resolutionSelectBox.selected = savedResolution
    }

    // ========================================
    // UI CREATION METHODS
    // ========================================

    private fun addStandardGraphicsSettings(
        table: VisTable,
        widthOfLabels: Float,
        spaceBetween: Float,
        gapBetweenActors: Float,
    ) {
        // Resolution and full-screen rows are left out on Android and iOS. Their widgets still
        // exist and are still read by `save`.
        val isMobile: Boolean =
            Gdx.app.type == ApplicationType.Android ||
                Gdx.app.type == ApplicationType.iOS

        // Every row follows the same pattern: a wrapped label of fixed width, a spacer cell, the
        // control aligned right, then `row()` to close it.
        V2UI.getLabel(LOCALE_SERVICE["ui_scale"], 14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE).apply {
            setWrap(true)
            table.add(this).left().width(widthOfLabels)
            table.add().width(spaceBetween)
            table.add(uiScaleSlider).right().padRight(5f)
            table.row()
        }

        table.add().height(gapBetweenActors).row()

        V2UI.getLabel(LOCALE_SERVICE["game_zoom"], 14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE).apply {
            setWrap(true)
            table.add(this).left().width(widthOfLabels)
            table.add().width(spaceBetween)
            table.add(gameZoomSlider).right().padRight(5f)
            table.row()
        }

        table.add().height(gapBetweenActors).row()

        if (!isMobile) {
            V2UI.getLabel(LOCALE_SERVICE["screen_resolution"], 14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE).apply {
                setWrap(true)
                table.add(this).left().width(widthOfLabels)
                table.add().width(spaceBetween)
                table.add(resolutionSelectBox).width(100f).right().padRight(5f)
                table.row()
            }

            table.add().height(gapBetweenActors).row()

            V2UI.getLabel(LOCALE_SERVICE["full_screen"], 14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE).apply {
                setWrap(true)
                table.add(this).left().width(widthOfLabels)
                table.add().width(spaceBetween)
                table.add(fullScreenCheckBox).right().padRight(5f)
                table.row()
            }

            table.add().height(gapBetweenActors).row()
        }

        V2UI.getLabel(LOCALE_SERVICE["dynamic_lights"], 14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE).apply {
            setWrap(true)
            table.add(this).left().width(widthOfLabels)
            table.add().width(spaceBetween)
            table.add(dynamicLightsCheckBox).right().padRight(5f)
            table.row()
        }

        table.add().height(gapBetweenActors).row()

        V2UI.getLabel(LOCALE_SERVICE["weather_particles"], 14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE).apply {
            setWrap(true)
            table.add(this).left().width(widthOfLabels)
            table.add().width(spaceBetween)
            table.add(particlesAndWeatherCheckBox).right().padRight(5f)
            table.row()
        }

        table.add().height(gapBetweenActors).row()

        // The anti-alias row is omitted on iOS and the vSync row on Android. In both cases the
        // hidden widget keeps its loaded value and is still saved.
        if (Gdx.app.type != ApplicationType.iOS) {
            V2UI.getLabel(LOCALE_SERVICE["anti_alias"], 14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE).apply {
                setWrap(true)
                table.add(this).left().width(widthOfLabels)
                table.add().width(spaceBetween)
                table.add(antiAliasSelectBox).right().padRight(5f)
                table.row()
            }

            table.add().height(gapBetweenActors).row()
        }

        if (Gdx.app.type != ApplicationType.Android) {
            V2UI.getLabel(LOCALE_SERVICE["virtual_sync"], 14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE).apply {
                setWrap(true)
                table.add(this).left().width(widthOfLabels)
                table.add().width(spaceBetween)
                table.add(vSyncCheckBox).right().padRight(5f)
                table.row()
            }

            table.add().height(gapBetweenActors).row()
        }
    }

    /**
     * Adds a header spanning all three columns, then a single row with the colour-vision mode
     * select box.
     */
    private fun addAccessibilitySection(
        table: VisTable,
        widthOfLabels: Float,
        spaceBetween: Float,
        gapBetweenActors: Float,
    ) {
        table.add().height(gapBetweenActors).row()
        V2UI.getLabel(
            LOCALE_SERVICE["accessibility"],
            14,
            "assets/ui/font/Tauri-Regular.ttf",
            DialogColors.SECONDARY_HEADER,
        ).apply {
            table.add(this).colspan(3).center().row()
        }
        table.add().height(gapBetweenActors).row()

        V2UI.getLabel(LOCALE_SERVICE["color_vision_mode"], 14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE).apply {
            setWrap(true)
            table.add(this).left().width(widthOfLabels)
            table.add().width(spaceBetween)
            table.add(accessibilityModeSelectBox).width(100f).right().padRight(5f)
            table.row()
        }
        table.add().height(gapBetweenActors).row()
    }

    /**
     * Lays out dialog style, dialog scale, dialog tint, one tint row per panel, the
     * draggable-panel option, the reset button and the theme buttons. All of it goes into the same
     * three-column table.
     */
    private fun addUICustomizationSection(
        table: VisTable,
        widthOfLabels: Float,
        spaceBetween: Float,
        gapBetweenActors: Float,
    ) {
        table.add().height(gapBetweenActors).row()
        V2UI.getLabel(
            LOCALE_SERVICE["ui_customization"],
            14,
            "assets/ui/font/Tauri-Regular.ttf",
            DialogColors.SECONDARY_HEADER,
        ).apply {
            table.add(this).colspan(3).center().row()
        }
        table.add().height(gapBetweenActors).row()

        V2UI.getLabel(LOCALE_SERVICE["dialog_style"], 14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE).apply {
            setWrap(true)
            table.add(this).left().width(widthOfLabels)
            table.add().width(spaceBetween)
            table.add(dialogStyleSelectBox).width(100f).right().padRight(5f)
            table.row()
        }
        table.add().height(gapBetweenActors).row()

        V2UI.getLabel(LOCALE_SERVICE["use_custom_dialog_scale"], 14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE)
            .apply {
                setWrap(true)
                table.add(this).left().width(widthOfLabels)
                table.add().width(spaceBetween)
                table.add(useCustomDialogScaleCheckBox).right().padRight(5f)
                table.row()
            }
        table.add().height(gapBetweenActors).row()

        V2UI.getLabel(LOCALE_SERVICE["battle_dialog_scale"], 14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE).apply {
            setWrap(true)
            table.add(this).left().width(widthOfLabels)
            table.add().width(spaceBetween)
            table.add(battleDialogScaleSlider).right().padRight(5f)
            table.row()
        }
        table.add().height(gapBetweenActors).row()

        V2UI.getLabel(LOCALE_SERVICE["party_dialog_scale"], 14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE).apply {
            setWrap(true)
            table.add(this).left().width(widthOfLabels)
            table.add().width(spaceBetween)
            table.add(partyDialogScaleSlider).right().padRight(5f)
            table.row()
        }
        table.add().height(gapBetweenActors).row()

        V2UI.getLabel(LOCALE_SERVICE["dialog_tint"], 14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE).apply {
            setWrap(true)
            table.add(this).left().width(widthOfLabels)
            table.add().width(spaceBetween)

            val dialogButtonSize = V2UI.calculateOptimalButtonSize(dialogTintButton)
            table.add(dialogTintButton).width(dialogButtonSize.x).right().padRight(5f)
            table.row()
        }
        table.add().height(gapBetweenActors).row()

        V2UI.getLabel(LOCALE_SERVICE["panel_tints"], 14, "assets/ui/font/Tauri-Regular.ttf", DialogColors.SECONDARY_HEADER).apply {
            table.add(this).colspan(3).center().row()
        }
        table.add().height(gapBetweenActors).row()

        // Rows follow the declaration order of PANEL_DISPLAY_KEYS, because Kotlin `mapOf` keeps
        // insertion order. Each iteration also adds its own gap row.
        PANEL_DISPLAY_KEYS.forEach { (panelType, localeKey) ->
            V2UI.getLabel(LOCALE_SERVICE[localeKey], 14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE).apply {
                setWrap(true)
                table.add(this).left().width(widthOfLabels)
                table.add().width(spaceBetween)

            // The button was created for this same key in `initializeUIElements`, so the lookup is
            // expected to succeed.
            val button = panelTintButtons[panelType]!!
            val buttonSize = V2UI.calculateOptimalButtonSize(button)
            table.add(button).width(buttonSize.x).right().padRight(5f)
            table.row()

            table.add().height(gapBetweenActors).row()
            }
        }
        // Two consecutive gap rows give extra space before the panel management header.
        table.add().height(gapBetweenActors).row()

        table.add().height(gapBetweenActors).row()
        V2UI.getLabel(
            LOCALE_SERVICE["panel_management"],
            14,
            "assets/ui/font/Tauri-Regular.ttf",
            DialogColors.SECONDARY_HEADER,
        ).apply {
            table.add(this).colspan(3).center().row()
        }
        table.add().height(gapBetweenActors).row()

        V2UI.getLabel(LOCALE_SERVICE["enable_draggable_panels"], 14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE)
            .apply {
                setWrap(true)
                table.add(this).left().width(widthOfLabels)
                table.add().width(spaceBetween)
                table.add(draggablePanelsCheckBox).right().padRight(5f)
                table.row()
            }
        table.add().height(gapBetweenActors).row()

        // The reset button spans all three columns and is sized to its own text.
        val resetButtonSize = V2UI.calculateOptimalButtonSize(resetPanelPositionsButton)
        table.add(resetPanelPositionsButton).size(resetButtonSize.x, resetButtonSize.y).colspan(3)
            .center().row()
        table.add().height(gapBetweenActors).row()

        // Export and import share a nested table, so they sit side by side on one row spanning
        // three columns.
        val buttonTable = VisTable()
        val exportButtonSize = V2UI.calculateOptimalButtonSize(exportThemeButton)
        val importButtonSize = V2UI.calculateOptimalButtonSize(importThemeButton)
        buttonTable.add(exportThemeButton).size(exportButtonSize.x, exportButtonSize.y).padRight(gapBetweenActors)
        buttonTable.add(importThemeButton).size(importButtonSize.x, importButtonSize.y)
        table.add(buttonTable).colspan(3).center().row()
    }

    /**
     * Wires the action buttons, then the theme and panel buttons, every setting's change listener,
     * and finally the colour picker buttons.
     */
    private fun setupButtonListeners(setDefaultSettingsButton: TextButton) {
        setDefaultSettingsButton.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                // Restore Default only changes the widgets, plus the live UI scale and camera
                // zoom, and nothing is saved until Apply. Those widget changes fire their own
                // listeners, so for example checking the full-screen box switches a desktop window
                // to full screen immediately if it was unchecked.
                setToDefaultSettings()
            }
        })

        applyButton.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                // Persists and applies first. It then shows the restart message both in chat and
                // as a toast.
                save()
                ClientModule.getClientNotificationService().showChatNotification(LOCALE_SERVICE["restart_client_message"])
                ClientModule.getClientNotificationService().showToast(LOCALE_SERVICE["restart_client_message"])

                cancelButton.isVisible = false
                applyButton.isVisible = false

                // The HUD is told after `save` has written the working tint colours into
                // `settingsData` and the file.
                hudManager.tintSettingsUpdated()
            }
        })

        cancelButton.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                // The `isPressed` check limits this handler to a real click, so change events
                // raised any other way are ignored.
                if (cancelButton.isPressed()) {
                    // Reverting reloads the saved file into the widgets, and those assignments
                    // fire listeners that show Apply and Cancel again. That is why the buttons are
                    // hidden only afterwards.
                    setToDefault()
                    cancelButton.isVisible = false
                    applyButton.isVisible = false
                }
            }
        })

        setupThemeButtonListeners()
        setupChangeListeners()
        setupColorPickerListeners()
    }

    private fun setupThemeButtonListeners() {
        exportThemeButton.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                exportCurrentTheme()
            }
        })

        importThemeButton.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                importTheme()
            }
        })

        // Toggling draggable panels takes effect on the HUD at once, while the saved flag changes
        // only on Apply.
        draggablePanelsCheckBox.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                setActionButtonsVisibility()

                // The HUD is told about every change of the checkbox, including one made through
                // setToDefault, which puts it back to the saved setting.
                hudManager.updateDraggablePanelsState(draggablePanelsCheckBox.isChecked)
            }
        })

        resetPanelPositionsButton.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                // `resetAllPanelPositions` runs immediately and does not depend on Apply.
                if (resetPanelPositionsButton.isPressed) {
                    hudManager.resetAllPanelPositions()
                    ClientModule.getClientNotificationService().showToast(LOCALE_SERVICE["panel_positions_reset"])
                }
            }
        })
    }

    /**
     * Exports the working colours, including edits not yet applied. Each colour is written with
     * libGDX `Color.toString`, which gives eight hex digits with alpha last, so white becomes
     * "ffffffff".
     */
    private fun exportCurrentTheme() {
        try {
            val currentDialogTint = dialogTintColor.toString()
            val currentPanelTints = mutableMapOf<String, String>()

            PANEL_DISPLAY_KEYS.keys.forEach { panelType ->
                currentPanelTints[panelType] = panelTintColors[panelType]!!.toString()
            }

            // The name is built from the current time in whole seconds since the epoch.
            val theme = TintTheme(
                name = "Custom Theme ${System.currentTimeMillis() / 1000}",
                dialogTint = currentDialogTint,
                panelTints = currentPanelTints,
            )

            // Pretty printing makes the JSON readable in the multi-line text area of the export
            // dialog.
            val gson = GsonBuilder().setPrettyPrinting().create()
            val themeJson = gson.toJson(theme)

            showExportDialog(themeJson)
        } catch (e: Exception) {
            ClientModule.getClientNotificationService().showToast(LOCALE_SERVICE["theme_export_failed"])
            e.printStackTrace()
        }
    }

    private fun importTheme() {
        showImportDialog()
    }

    /**
     * Opens a popup with the theme JSON in an editable text area, a copy button and a close
     * button. It closes on a click outside.
     */
    private fun showExportDialog(themeJson: String) {
        val exportDialog = PBOWindow().apply {
            background = V2UI.getBackgroundForDialogsWithTint()
        }

        val contentTable = VisTable().apply {
            defaults().pad(8f)
        }

        LOCALE_SERVICE["copy_theme_text"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_PRIMARY).apply {
            setWrap(true)
            contentTable.add(this).width(450f).padBottom(8f).row()
        }

        // The area is enabled, so the text can be selected and edited. The copy button, however,
        // always copies the original `themeJson`, not the edited text.
        val textArea = ScrollableTextArea(themeJson).apply {
            setDisabled(false)
            setPrefRows(12f)
        }

        val scrollPane = textArea.createCompatibleScrollPane().apply {
            this.style = V2UI.DEFAULT_SCROLL_PANE_STYLE
        }
        contentTable.add(scrollPane).size(450f, 200f).padBottom(12f).row()

        val buttonTable = VisTable()
        val copyBtn = SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE["copy_to_clipboard"]
            fontSize = 13
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.SUCCESS
        }.build()

        val closeBtn = SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE["close"]
            fontSize = 13
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.INFO
        }.build()

        val copyBtnSize = V2UI.calculateOptimalButtonSize(copyBtn)
        val closeBtnSize = V2UI.calculateOptimalButtonSize(closeBtn)
        buttonTable.add(copyBtn).size(copyBtnSize.x, copyBtnSize.y).padRight(10f)
        buttonTable.add(closeBtn).size(closeBtnSize.x, closeBtnSize.y)
        contentTable.add(buttonTable).row()

        contentTable.add().height(12f)
        exportDialog.add(contentTable).pad(8f)

        exportDialog.padTop(12f)
        exportDialog.addCenteredTitleWithCloseButtonCommon(
            LOCALE_SERVICE["export_theme"].toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                15,
                DialogColors.TITLE,
            ),
            -8,
            20,
        )
        exportDialog.updateCloseButtonStyle(V2UI.closeButtonStyle())

        // Scroll focus moves to the JSON area so the mouse wheel scrolls it and no longer the
        // settings list.
        stage.scrollFocus = scrollPane
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(exportDialog)
        exportDialog.closeDialogWhenClickedOutside()

        copyBtn.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                if (copyBtn.isPressed) {
                    Gdx.app.clipboard.contents = themeJson
                    ClientModule.getClientNotificationService().showToast(LOCALE_SERVICE["theme_copied_to_clipboard"])
                }
            }
        })

        closeBtn.addListener(ExportCloseListener(closeBtn, exportDialog))

        // `pack` sizes the window to its content before it is added to the stage.
        exportDialog.pack()
        stage.addActor(exportDialog)
    }

    /**
     * Opens a popup where JSON can be pasted or typed. The Import button passes the trimmed text
     * to `performThemeImport` and closes the window.
     */
    private fun showImportDialog() {
        val importDialog = PBOWindow().apply {
            background = V2UI.getBackgroundForDialogsWithTint()
        }

        val contentTable = VisTable().apply {
            defaults().pad(8f)
        }

        LOCALE_SERVICE["paste_theme_text"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_PRIMARY).apply {
            setWrap(true)
            contentTable.add(this).width(450f).padBottom(8f).row()
        }

        // The area starts empty and shows a localised hint as placeholder text.
        val textArea = ScrollableTextArea("").apply {
            messageText = LOCALE_SERVICE["paste_theme_json_here"]
            setPrefRows(12f)
        }

        val scrollPane = textArea.createCompatibleScrollPane().apply {
            this.style = V2UI.DEFAULT_SCROLL_PANE_STYLE
        }
        contentTable.add(scrollPane).size(450f, 200f).padBottom(12f).row()

        val buttonTable = VisTable()
        val pasteBtn = SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE["paste_from_clipboard"]
            fontSize = 13
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.INFO
        }.build()

        val importBtn = SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE["import"]
            fontSize = 13
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.SUCCESS
        }.build()

        val cancelBtn = SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE["cancel"]
            fontSize = 13
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.ERROR
        }.build()

        val pasteBtnSize = V2UI.calculateOptimalButtonSize(pasteBtn)
        val importBtnSize = V2UI.calculateOptimalButtonSize(importBtn)
        val cancelBtnSize = V2UI.calculateOptimalButtonSize(cancelBtn)
        buttonTable.add(pasteBtn).size(pasteBtnSize.x, pasteBtnSize.y).padRight(5f)
        buttonTable.add(importBtn).size(importBtnSize.x, importBtnSize.y).padRight(5f)
        buttonTable.add(cancelBtn).size(cancelBtnSize.x, cancelBtnSize.y)
        contentTable.add(buttonTable).row()

        contentTable.add().height(12f)
        importDialog.add(contentTable).pad(8f)

        importDialog.padTop(12f)
        importDialog.addCenteredTitleWithCloseButtonCommon(
            LOCALE_SERVICE["import_theme"].toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                15,
                DialogColors.TITLE,
            ),
            -8,
            20,
        )
        importDialog.updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(importDialog)
        importDialog.closeDialogWhenClickedOutside()

        pasteBtn.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                if (pasteBtn.isPressed) {
                    try {
                        val clipboardText = Gdx.app.clipboard.contents
                        // An empty clipboard only shows a toast and leaves the text area
                        // unchanged, and any exception while reading the clipboard is reported the
                        // same way.
                        if (clipboardText.isNotEmpty()) {
                            textArea.setText(clipboardText)
                            // After pasting, the view jumps back to the top of the text.
                            scrollPane.scrollTo(0f, 0f, 0f, 0f)
                        } else {
                            ClientModule.getClientNotificationService().showToast(LOCALE_SERVICE["clipboard_is_empty"])
                        }
                    } catch (e: Exception) {
                        ClientModule.getClientNotificationService().showToast(LOCALE_SERVICE["failed_to_read_clipboard"])
                    }
                }
            }
        })

        importBtn.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                if (importBtn.isPressed) {
                    // Surrounding whitespace is trimmed, so input made only of blanks is treated
                    // as empty and rejected with a toast.
                    val themeJson = textArea.text.trim()
                    if (themeJson.isNotEmpty()) {
                        performThemeImport(themeJson)
                        // The dialog closes after any non-empty import attempt. Success and
                        // failure are both reported through toasts from `performThemeImport`.
                        importDialog.remove()
                    } else {
                        ClientModule.getClientNotificationService().showToast(LOCALE_SERVICE["no_theme_data_found"])
                    }
                }
            }
        })

        cancelBtn.addListener(ImportCloseListener(cancelBtn, importDialog))

        importDialog.pack()
        stage.addActor(importDialog)
        // Scroll focus is given to the paste area after the window is added, which takes it away
        // from the settings list.
        stage.scrollFocus = scrollPane
    }

    /**
     * Parses a TintTheme with Gson and copies its colours into the working tint state and buttons.
     * A theme with an empty dialog tint or no panel tints is rejected before any colour changes.
     */
    fun performThemeImport(themeJson: String) {
        try {
            val gson = Gson()
            val theme = gson.fromJson(themeJson, TintTheme::class.java)

            if (theme.dialogTint.isEmpty() || theme.panelTints.isEmpty()) {
                ClientModule.getClientNotificationService().showToast(LOCALE_SERVICE["invalid_theme_file"])
                return
            }

            // The inner try keeps bad colour strings apart from bad JSON, which yields a different
            // toast. Colours parsed before a failing one stay applied, and Apply and Cancel are
            // not revealed in that case.
            try {
                dialogTintColor = Color.valueOf(theme.dialogTint)
                updateButtonColor(dialogTintButton, dialogTintColor)

                // Panel types not listed in PANEL_DISPLAY_KEYS are skipped. Known panels missing
                // from the theme keep their current working colour.
                theme.panelTints.forEach { (panelType, colorHex) ->
                    if (PANEL_DISPLAY_KEYS.containsKey(panelType)) {
                        val color = Color.valueOf(colorHex)
                        panelTintColors[panelType] = color

                        panelTintButtons[panelType]?.let { button ->
                            updateButtonColor(button, color)
                        }
                    }
                }

                // Only working state has changed at this point, and nothing reaches the settings
                // file until Apply.
                applyButton.isVisible = true
                cancelButton.isVisible = true

                ClientModule.getClientNotificationService().showToast(LOCALE_SERVICE["theme_imported"])
            } catch (colorException: Exception) {
                ClientModule.getClientNotificationService().showToast(LOCALE_SERVICE["invalid_theme_colors"])
                colorException.printStackTrace()
            }
        } catch (e: Exception) {
            ClientModule.getClientNotificationService().showToast(LOCALE_SERVICE["theme_import_failed"])
            e.printStackTrace()
        }
    }

    /**
     * Shows the colour name as the button text and re-tints every state drawable of the button
     * style with the colour. The up, down, over and disabled drawables must all be
     * NinePatchDrawable, or the casts throw ClassCastException.
     */
    fun updateButtonColor(button: TextButton, color: Color) {
        val colorName = getColorName(color)
        button.setText(colorName)

        // Update the button's style with colored background matching the actual color
        val style = button.style
        if (style is VisTextButton.VisTextButtonStyle) {
            style.up = (style.up as NinePatchDrawable).tint(color)
            style.down = (style.down as NinePatchDrawable).tint(color)
            style.over = (style.over as NinePatchDrawable).tint(color)
            style.disabled = (style.disabled as NinePatchDrawable).tint(color)
        }
        // The new text can change the button's preferred width, so the layout is invalidated up
        // through its parents.
        button.invalidateHierarchy()
    }

    /**
     * Refresh all color button displays to show current color values
     */
    private fun refreshColorButtonDisplays() {
        // Runs at the end of `save` so every indicator button matches the working colours that
        // were just stored.
        updateButtonColor(dialogTintButton, dialogTintColor)
        panelTintButtons.forEach { (panelType, button) ->
            panelTintColors[panelType]?.let { color ->
                updateButtonColor(button, color)
            }
        }
    }

    /**
     * Most listeners only reveal Apply and Cancel. Full screen, resolution and game zoom also take
     * effect immediately, and the dialog scale box also enables or disables its sliders.
     */
    private fun setupChangeListeners() {
        fullScreenCheckBox.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                // Checking full screen disables the resolution choice and, on desktop, switches at
                // once to the current display mode of the monitor.
                if (fullScreenCheckBox.isChecked) {
                    resolutionSelectBox.isDisabled = true
                    if (Gdx.app.type == ApplicationType.Desktop) {
                        Gdx.graphics.setFullscreenMode(Gdx.graphics.displayMode)
                    }
                } else {
                    // The selected item is parsed by removing any " (Current)" suffix and
                    // splitting on "x". For example, "1366x768 (Current)" gives 1366 and 768, and
                    // the window is resized to that on desktop.
                    val selectedRes = resolutionSelectBox.selected.replace(" (Current)", "")
                    val widthAndHeight = selectedRes.split("x")
                    windowedResolutionWidth = widthAndHeight[0].toInt()
                    windowedResolutionHeight = widthAndHeight[1].toInt()
                    resolutionSelectBox.isDisabled = false
                    if (Gdx.app.type == ApplicationType.Desktop) {
                        Gdx.graphics.setWindowedMode(
                            windowedResolutionWidth,
                            windowedResolutionHeight,
                        )
                    }
                }
                setActionButtonsVisibility()
            }
        })

        resolutionSelectBox.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                // Any resolution pick updates the tracked size. The window is resized immediately
                // only on desktop while full screen is off.
                val selectedRes = resolutionSelectBox.selected.replace(" (Current)", "")
                val widthAndHeight = selectedRes.split("x")
                windowedResolutionWidth = widthAndHeight[0].toInt()
                windowedResolutionHeight = widthAndHeight[1].toInt()
                if (!fullScreenCheckBox.isChecked &&
                    Gdx.app.type == ApplicationType.Desktop
                ) {
                    Gdx.graphics.setWindowedMode(
                        windowedResolutionWidth,
                        windowedResolutionHeight,
                    )
                }
                setActionButtonsVisibility()
            }
        })

        uiScaleSlider.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                // UI scale changes are not applied live here. The viewport is only updated in
                // `save`, or reset by the revert and default paths.
                setActionButtonsVisibility()
            }
        })

        gameZoomSlider.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                // Zoom is applied to the camera while dragging, so the game view reflects the
                // slider before Apply.
                setActionButtonsVisibility()
                updateCameraZoom()
            }
        })

        useCustomDialogScaleCheckBox.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                // The dialog scale sliders are usable only while custom dialog scale is on,
                // matching the state set in `loadCurrentSettings`.
                battleDialogScaleSlider.isDisabled = !useCustomDialogScaleCheckBox.isChecked
                partyDialogScaleSlider.isDisabled = !useCustomDialogScaleCheckBox.isChecked
                setActionButtonsVisibility()
            }
        })

        battleDialogScaleSlider.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                setActionButtonsVisibility()
            }
        })

        partyDialogScaleSlider.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                setActionButtonsVisibility()
            }
        })

        vSyncCheckBox.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                setActionButtonsVisibility()
            }
        })

        dynamicLightsCheckBox.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                setActionButtonsVisibility()
            }
        })

        particlesAndWeatherCheckBox.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                setActionButtonsVisibility()
            }
        })

        antiAliasSelectBox.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                setActionButtonsVisibility()
            }
        })

        dialogStyleSelectBox.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                setActionButtonsVisibility()
            }
        })

        accessibilityModeSelectBox.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                setActionButtonsVisibility()
            }
        })
    }

    /**
     * Each tint button opens a colour picker seeded with its working colour. The chosen colour is
     * stored only when the picker finishes.
     */
    private fun setupColorPickerListeners() {
        dialogTintButton.addListener(object : ChangeListener() {
            override fun changed(
                event: ChangeEvent,
                actor: Actor,
            ) {
                if (dialogTintButton.isPressed) {
                    // The callback updates the working colour and the button, and reveals Apply
                    // and Cancel, but nothing is saved.
                    showColorPicker(dialogTintColor) { color ->
                        dialogTintColor = color
                        updateButtonColor(dialogTintButton, dialogTintColor)
                        setActionButtonsVisibility()
                    }
                }
            }
        })

        // Each listener captures its own `panelType`, so every button edits only its own entry in
        // `panelTintColors`.
        panelTintButtons.forEach { (panelType, button) ->
            button.addListener(object : ChangeListener() {
                override fun changed(
                    event: ChangeEvent,
                    actor: Actor,
                ) {
                    if (button.isPressed) {
                        // The entry always exists for keys taken from `panelTintButtons`, since
                        // both maps are filled for the same PANEL_DISPLAY_KEYS keys.
                        showColorPicker(panelTintColors[panelType]!!) { color ->
                            panelTintColors[panelType] = color
                            updateButtonColor(button, color)
                            setActionButtonsVisibility()
                        }
                    }
                }
            })
        }
    }

    /**
     * Creates a new ColorPicker for each call and adds it to the stage with a fade-in. Only
     * `finished` forwards the colour, so cancelling, resetting and live changes leave the caller's
     * colour unchanged.
     */
    fun showColorPicker(
        currentColor: Color,
        onColorSelected: (Color) -> Unit,
    ) {
        val colorPicker = ColorPicker()
        colorPicker.setColor(currentColor)
        colorPicker.setListener(object : ColorPickerListener {
            override fun finished(newColor: Color) {
                onColorSelected(newColor)
            }

            override fun canceled(oldColor: Color) {
                // Do nothing on cancel
            }

            override fun changed(newColor: Color) {
            }

            override fun reset(
                previousColor: Color,
                newColor: Color,
            ) {
                // Do nothing on reset
            }
        })
        stage.addActor(colorPicker.fadeIn())
    }

    /**
     * The new button shows the colour name as text in white and is tinted with the colour itself.
     */
    private fun createColorIndicatorButton(color: Color): TextButton =
        SquareTextButtonBuilder().apply {
            // Set the button text to show the color name
            text = getColorName(color)
            fontSize = 12
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            fontColor = Color.WHITE
            tintColor = color
        }.build()

    /**
     * Takes the first six hex digits of `Color.toString` (the RGB part, ignoring alpha),
     * upper-cases them and looks them up in the table. Unknown colours fall back to the six-digit
     * hex. For example, half-transparent red gives "ff00007f", then "FF0000", then "Red".
     */
    private fun getColorName(color: Color): String {
        val colorHex = color.toString().substring(0, 6).uppercase()

        // Map common colors to friendly names
        return when (colorHex) {
            "FFFFFF" -> "White"
            "000000" -> "Black"
            "FF0000" -> "Red"
            "00FF00" -> "Green"
            "0000FF" -> "Blue"
            "FFFF00" -> "Yellow"
            "FF00FF" -> "Magenta"
            "00FFFF" -> "Cyan"
            "2ECC71" -> "Emerald"
            "E74C3C" -> "Crimson"
            "3498DB" -> "DodgerBlue"
            "F39C12" -> "Orange"
            "FFA500" -> "Orange"
            "4ECDC4" -> "Teal"
            "45B7D1" -> "SkyBlue"
            "96CEB4" -> "MintGreen"
            "FFEAA7" -> "LightYellow"
            "DDA0DD" -> "Plum"
            "FF6B6B" -> "LightRed"
            "C0C0C0" -> "Silver"
            "808080" -> "Gray"
            "800000" -> "Maroon"
            "808000" -> "Olive"
            "008000" -> "DarkGreen"
            "800080" -> "Purple"
            "000080" -> "Navy"
            else -> colorHex // Fallback to hex if no name found
        }
    }

    /**
     * The camera zoom is the reciprocal of the slider value, so 1.5 gives about 0.667. The
     * injected ZoomChangeListener is then told about the camera, and nothing happens before
     * `populate` has stored a camera.
     */
    private fun updateCameraZoom() {
        gameCamera?.let { camera ->
            camera.zoom = 1 / gameZoomSlider.value
            ClientModule.getInstance(ZoomChangeListener::class.java).zoomChanged(camera)
        }
    }

    /**
     * Only a ScreenViewport is scaled, and any other viewport is left untouched. With
     * `unitsPerPixel` set to 1/value, a scale of 1.25 gives 0.8, so a 1920-pixel-wide window
     * becomes a world 1536 units wide and the UI draws larger.
     */
    private fun updateUIScale(value: Float) {
        // Update the UI scale for the stage viewport
        val stageViewPort = stage.viewport
        if (stageViewPort is com.badlogic.gdx.utils.viewport.ScreenViewport) {
            // For ScreenViewport, we can control scaling through units per pixel
            stageViewPort.unitsPerPixel = 1f / value
            // Passing true centres the camera during the update. The explicit recentre after it
            // places the camera at the middle of the new world size again.
            stageViewPort.update(
                Gdx.graphics.width,
                Gdx.graphics.height,
                true,
            )

            // Reset camera to handle the new zoom level
            stageViewPort.camera.position.set(
                stageViewPort.worldWidth / 2,
                stageViewPort.worldHeight / 2,
                0f,
            )
            stageViewPort.camera.update()
        }
    }

    /**
     * Call this method whenever any graphics setting changes to make buttons visible
     */
    fun setActionButtonsVisibility() {
        // The buttons are only ever shown here. The Apply and Cancel handlers are the places that
        // hide them again.
        applyButton.isVisible = true
        cancelButton.isVisible = true
    }

    /**
     * Returns the fixed standard list. On windowed desktop, when the current window size is not
     * one of the standard sizes, that size is placed first with a " (Current)" suffix, so 1000 by
     * 650 gives "1000x650 (Current)" at the top.
     */
    private fun getResolutions(): kotlin.Array<String> {
        val standardResolutions = arrayOf(
            "800x600",
            "1024x768",
            "1280x720",
            "1280x800",
            "1280x1024",
            "1366x768",
            "1440x900",
            "1600x900",
            "1600x1200",
            "1680x1050",
            "1920x1080",
            "1920x1200",
            "2560x1440",
            "3840x2160",
        )

        // Full-screen and non-desktop runs always get the plain standard list.
        if (!Gdx.graphics.isFullscreen && Gdx.app.type == ApplicationType.Desktop) {
            val currentRes = "${Gdx.graphics.width}x${Gdx.graphics.height}"
            if (!standardResolutions.contains(currentRes)) {
                return arrayOf("$currentRes (Current)") + standardResolutions
            }
        }

        return standardResolutions
    }

    /**
     * Rebuilds the resolution list and selects the new size when the desktop window has been
     * resized in windowed mode. Calls before `populate`, and calls where the size has not changed,
     * do nothing.
     */
    fun checkForWindowResize() {
        // Always check on desktop, regardless of fullscreen state
        if (Gdx.app.type == ApplicationType.Desktop && isInitialised) {
            val currentWidth = Gdx.graphics.width
            val currentHeight = Gdx.graphics.height

            // Only update if dimensions changed and we're in windowed mode
            if (!Gdx.graphics.isFullscreen && (currentWidth != lastKnownWidth || currentHeight != lastKnownHeight)) {
                lastKnownWidth = currentWidth
                lastKnownHeight = currentHeight

                val currentRes = "${currentWidth}x$currentHeight"
                // The list is rebuilt from `getResolutions` alone, so a saved non-standard
                // resolution inserted by `loadCurrentSettings` is no longer offered after a
                // resize.
                val resList: Array<String> = Array()
                val resolutions = getResolutions()
                for (res: String in resolutions) {
                    resList.add(res)
                }

                resolutionSelectBox.items = resList

                // Select the current resolution (it will be marked with " (Current)" suffix)
                val resolutionWithCurrent = "$currentRes (Current)"
                // A non-standard size appears only with the suffix, while a standard size appears
                // only in plain form, so exactly one of these branches matches.
                if (resList.contains(resolutionWithCurrent, false)) {
                    resolutionSelectBox.selected = resolutionWithCurrent
                } else if (resList.contains(currentRes, false)) {
                    // Fallback to clean format if current format exists
                    resolutionSelectBox.selected = currentRes
                }

                // Update our internal tracking
                windowedResolutionWidth = currentWidth
                // The tracked size follows the real window, so `isUpdated` now differs from the
                // saved data and Cancel or panel removal would restore the saved resolution
                // selection.
                windowedResolutionHeight = currentHeight
            }
        }
    }

    /**
     * Uses the current window size when it appears as a plain entry in the list, and otherwise
     * 1280 by 720. A non-standard size listed only as "WxH (Current)" therefore falls back to 1280
     * by 720.
     */
    private fun setDefaultWindowedResolution(resList: Array<String>) {
        val currentWidth = Gdx.graphics.width
        val currentHeight = Gdx.graphics.height
        val currentResolution = "${currentWidth}x$currentHeight"

        // Check if current resolution is in the list
        if (resList.contains(currentResolution, false)) {
            defaultWindowedResolutionWidth = currentWidth
            defaultWindowedResolutionHeight = currentHeight
        } else {
            // Fallback to 1280x720 if current resolution not available
            defaultWindowedResolutionWidth = 1280
            defaultWindowedResolutionHeight = 720
        }
    }

    /**
     * Maps the selected localised text back to a DialogStyle by comparing it with each style's
     * translation, and returns DEFAULT when nothing matches. If two styles share a translation,
     * the first one wins.
     */
    private fun getDialogStyleFromSelection(): DialogStyle {
        return DialogStyle.entries.find { style ->
            LOCALE_SERVICE[style.localeKey] == dialogStyleSelectBox.selected
        } ?: DialogStyle.DEFAULT
    }

    /**
     * Copies every widget into `settingsData`, which mutates the baseline so that `isUpdated`
     * becomes false, and writes it to disk. It then applies lighting, particles, UI scale, camera
     * zoom and the accessibility shader. No call here applies vSync, anti-aliasing or dialog
     * scales, which are only stored.
     */
    override fun save() {
        // Save current values to settings data
        settingsData.apply {
            resolutionWidth = windowedResolutionWidth
            resolutionHeight = windowedResolutionHeight
            fullScreen = fullScreenCheckBox.isChecked
            vSync = vSyncCheckBox.isChecked
            dynamicLights = dynamicLightsCheckBox.isChecked
            particleWeather = particlesAndWeatherCheckBox.isChecked
            uiScale = uiScaleSlider.value
            gameZoom = gameZoomSlider.value
            useCustomDialogScale = useCustomDialogScaleCheckBox.isChecked
            battleDialogScale = battleDialogScaleSlider.value
            partyDialogScale = partyDialogScaleSlider.value
            // For example, "8x" loses its suffix and is stored as 8.
            antiAlias = antiAliasSelectBox.selected.removeSuffix("x").toInt()
            dialogTint = dialogTintColor.toString()
            dialogStyle = getDialogStyleFromSelection()
            // The stored tint map is replaced with exactly the keys of `panelTintColors`, each
            // written as eight-digit hex.
            panelTints = panelTintColors.mapValues { (_, color) -> color.toString() }
            draggablePanels = draggablePanelsCheckBox.isChecked
            // The enum name is stored, and `applyAccessibilityShader` later turns it back with
            // `valueOf`.
            accessibilityMode = (accessibilityModeSelectBox.selected ?: AccessibilityShaderManager.AccessibilityMode.NORMAL).name
        }

        // Save to file
        saveSettings(settingsData)

        // Apply settings
        ClientModule.getMapMapManager().updateGraphicsSettings(
            dynamicLightsCheckBox.isChecked,
            particlesAndWeatherCheckBox.isChecked,
        )
        ViewportUtils.setUIScale(uiScaleSlider.value)

        updateCameraZoom()
        updateUIScale(uiScaleSlider.value)
        // The shader reads `settingsData`, so this must run after the values above have been
        // copied in.
        applyAccessibilityShader()

        refreshColorButtonDisplays()
    }

    /**
     * Despite its name, this method restores the values saved on disk, not factory defaults. Each
     * widget assignment fires its listener, which can reveal Apply and Cancel, resize or switch a
     * desktop window, and move the camera. Panel types missing from the saved tint map keep their
     * current working colour.
     */
    override fun setToDefault() {
        settingsData = loadSettings()

        // Apply loaded settings to UI
        fullScreenCheckBox.isChecked = settingsData.fullScreen
        vSyncCheckBox.isChecked = settingsData.vSync
        dynamicLightsCheckBox.isChecked = settingsData.dynamicLights
        particlesAndWeatherCheckBox.isChecked = settingsData.particleWeather
        uiScaleSlider.value = settingsData.uiScale
        gameZoomSlider.value = settingsData.gameZoom
        useCustomDialogScaleCheckBox.isChecked = settingsData.useCustomDialogScale
        battleDialogScaleSlider.value = settingsData.battleDialogScale
        partyDialogScaleSlider.value = settingsData.partyDialogScale
        battleDialogScaleSlider.isDisabled = !settingsData.useCustomDialogScale
        partyDialogScaleSlider.isDisabled = !settingsData.useCustomDialogScale
        resolutionSelectBox.selected = "${settingsData.resolutionWidth}x${settingsData.resolutionHeight}"
        antiAliasSelectBox.selected = "${settingsData.antiAlias}x"
        dialogStyleSelectBox.selected =  LOCALE_SERVICE[settingsData.dialogStyle.localeKey]
        draggablePanelsCheckBox.isChecked = settingsData.draggablePanels
        // Unknown saved names fall back to NORMAL, the same way as in `loadCurrentSettings`.
        accessibilityModeSelectBox.selected = AccessibilityShaderManager.AccessibilityMode.values().find {
            it.name == settingsData.accessibilityMode
        } ?: AccessibilityShaderManager.AccessibilityMode.NORMAL

        // Load color settings
        dialogTintColor = Color.valueOf(settingsData.dialogTint)
        updateButtonColor(dialogTintButton, dialogTintColor)
        settingsData.panelTints.forEach { (panelType, colorString) ->
            val color = Color.valueOf(colorString)
            panelTintColors[panelType] = color
            panelTintButtons[panelType]?.let { button ->
                updateButtonColor(button, color)
            }
        }

        // The live viewport scale is put back to the saved UI scale value here.
        ViewportUtils.setUIScale(settingsData.uiScale)
        updateCameraZoom()
    }

    /**
     * Builds a GraphicsSettingsData from the widgets and compares it with `settingsData` using
     * `!=`. Panel positions are copied from the baseline, so moving panels never counts as a
     * change. Floats are compared exactly, and tints as eight-digit hex strings.
     */
    override fun isUpdated(): Boolean {
        val currentSettings = GraphicsSettingsData(
            resolutionWidth = windowedResolutionWidth,
            resolutionHeight = windowedResolutionHeight,
            fullScreen = fullScreenCheckBox.isChecked,
            vSync = vSyncCheckBox.isChecked,
            dynamicLights = dynamicLightsCheckBox.isChecked,
            particleWeather = particlesAndWeatherCheckBox.isChecked,
            uiScale = uiScaleSlider.value,
            gameZoom = gameZoomSlider.value,
            antiAlias = antiAliasSelectBox.selected.removeSuffix("x").toInt(),
            dialogTint = dialogTintColor.toString(),
            panelTints = panelTintColors.mapValues { it.value.toString() },
            dialogStyle = getDialogStyleFromSelection(),
            accessibilityMode = (accessibilityModeSelectBox.selected ?: AccessibilityShaderManager.AccessibilityMode.NORMAL).name,
            useCustomDialogScale = useCustomDialogScaleCheckBox.isChecked,
            battleDialogScale = battleDialogScaleSlider.value,
            partyDialogScale = partyDialogScaleSlider.value,
            draggablePanels = draggablePanelsCheckBox.isChecked,
            panelPositions = settingsData.panelPositions,
        )

        return currentSettings != settingsData
    }

    /**
     * Reports whether `populate` has run.
     */
    override fun initialised() = isInitialised

    /**
     * Puts factory defaults into the widgets and the working colours without saving anything. The
     * live UI scale and camera zoom change at once, and the resulting widget events reveal Apply
     * and Cancel.
     */
    override fun setToDefaultSettings() {
        // Recalculate scale limits for current window size
        ViewportUtils.recalculateScaleLimits()

        // Full screen is the default, so on desktop this checkbox change switches to full screen
        // immediately through its listener when it was unchecked.
        fullScreenCheckBox.isChecked = true
        resolutionSelectBox.selected =
            "$defaultWindowedResolutionWidth" +
            "x$defaultWindowedResolutionHeight"
        vSyncCheckBox.isChecked = true
        dynamicLightsCheckBox.isChecked = true
        particlesAndWeatherCheckBox.isChecked = true
        antiAliasSelectBox.selected = "0x"

        // Use dynamic scale limits and default scale
        uiScaleSlider.setRange(ViewportUtils.getUiScaleMin(), ViewportUtils.getUiScaleMax())
        uiScaleSlider.value = ViewportUtils.getDefaultUiScale()
        gameZoomSlider.value = ViewportUtils.getDefaultGameCameraZoom()
        useCustomDialogScaleCheckBox.isChecked = false
        battleDialogScaleSlider.value = 1.0f
        partyDialogScaleSlider.value = 1.0f
        battleDialogScaleSlider.isDisabled = true
        partyDialogScaleSlider.isDisabled = true

        dialogStyleSelectBox.selected = LOCALE_SERVICE[DialogStyle.DEFAULT.localeKey]
        accessibilityModeSelectBox.selected = AccessibilityShaderManager.AccessibilityMode.NORMAL
        draggablePanelsCheckBox.isChecked = false

        // Every tint, for the dialog and for each panel, goes back to white.
        dialogTintColor = Color.valueOf(DEFAULT_UI_TINT)
        updateButtonColor(dialogTintButton, dialogTintColor)
        PANEL_DISPLAY_KEYS.keys.forEach { panelType ->
            val defaultColor = Color.valueOf(DEFAULT_UI_TINT)
            panelTintColors[panelType] = defaultColor
            panelTintButtons[panelType]?.let { button ->
                updateButtonColor(button, defaultColor)
            }
        }

        // The live viewport scale follows the default at once, while the saved value changes only
        // on Apply.
        ViewportUtils.setUIScale(ViewportUtils.getDefaultUiScale())
        updateCameraZoom()
    }

    /**
     * Reads the saved mode name, not the select box. `valueOf` throws for an unknown name, but
     * `save` always writes the name of a real enum value.
     */
    private fun applyAccessibilityShader() {
        val shaderManager = ClientModule.getInstance(AccessibilityShaderManager::class.java)
        shaderManager.setMode(AccessibilityShaderManager.AccessibilityMode.valueOf(settingsData.accessibilityMode))
    }

    companion object {
        private const val DEFAULT_SETTINGS_BUTTONS_FONT = "assets/ui/font/tc_fonts/tc_default_small.ttf"
        /**
         * Hex string used for white wherever a tint is missing or reset.
         */
        private const val DEFAULT_UI_TINT = "FFFFFF"

        const val GAME_ZOOM_KEY = "game_zoom"
        const val UI_SCALE_KEY = "ui_scale"
        const val ANTI_ALIAS_KEY = "anti_alias"

        const val PARTICLE_WEATHER_KEY = "particle_weather"
        const val DYNAMIC_LIGHTS_KEY = "dynamic_lights"

        const val V_SYNC_KEY = "virtual_sync"

        /**
         * Lives in the companion so the `settingsData` property initializer can call it during
         * construction.
         */
        private fun loadSettings() = GraphicsSettingsIO.loadSettingsFromJson()

        private fun saveSettings(data: GraphicsSettingsData) {
            GraphicsSettingsIO.saveSettings(data)
        }

        /**
         * Reads the settings file on every call and returns the reciprocal of the saved zoom, the
         * same rule as `updateCameraZoom`. For example, a saved 2.0 gives 0.5.
         */
        fun getEffectiveCameraZoom() = 1 / loadSettings().gameZoom

        private const val SCREEN_RESOLUTION_KEY = "screen_resolution"

        /**
         * Localised strings for the whole panel come from the "settings" locale group.
         */
        val LOCALE_SERVICE = LocaleService.of("settings")

        /**
         * Maps each panel type key to the locale key of its label. The keys are the ones used in
         * tint maps and theme JSON, and the declaration order sets the order of the tint rows.
         */
        private val PANEL_DISPLAY_KEYS = mapOf(
            "player-panel" to "panel_player",
            "map-panel" to "panel_map",
            "cursor" to "panel_mobile_controls",
            "party-panel" to "panel_party",
            "chat-panel" to "panel_chat",
            "top-left-panel" to "panel_main_controls",
            "server-events-sticky-panel" to "panel_events",
            "top-right-panel" to "panel_secondary_controls",
        )
    }
}
