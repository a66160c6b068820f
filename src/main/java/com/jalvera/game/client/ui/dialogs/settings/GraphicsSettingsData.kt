/*
 * Holds one player's graphics, tint, dialog-style, accessibility, dialog-scale and panel-position
 * settings as a mutable data class. Its defaults come from the top-level constants,
 * getDefaultPanelTints and ViewportUtils. Building an instance runs ensureBounds, which repairs a
 * zero resolution dimension and saves the result through GraphicsSettingsIO.
 */
package com.jalvera.game.client.ui.dialogs.settings

import com.jalvera.game.client.ui.ViewportUtils

data class GraphicsSettingsData(
    var resolutionWidth: Int = 1280,
    var resolutionHeight: Int = 720,
    var fullScreen: Boolean = DEFAULT_FULL_SCREEN_VALUE,

    var vSync: Boolean = DEFAULT_VSYNC_VALUE,
    var dynamicLights: Boolean = true,
    var particleWeather: Boolean = true,
    var uiScale: Float = ViewportUtils.getDefaultUiScale(),
    var gameZoom: Float = ViewportUtils.getDefaultGameCameraZoom(),
    var antiAlias: Int = DEFAULT_ANTI_ALIAS_LEVEL,

    var dialogTint: String = DEFAULT_UI_TINT,
    var panelTints: Map<String, String> = getDefaultPanelTints(),
    var dialogStyle: DialogStyle = DialogStyle.DEFAULT,
    
    // Accessibility settings
    var accessibilityMode: String = "NORMAL",
    
    // Custom dialog scale settings
    var useCustomDialogScale: Boolean = false,
    var battleDialogScale: Float = 1.0f,
    var partyDialogScale: Float = 1.0f,
    
    // Panel position settings
    var draggablePanels: Boolean = false,
    var panelPositions: Map<String, PanelPosition> = emptyMap()
) {
    
    /**
     * This runs after every constructor property is assigned. So a loaded instance with a zero
     * dimension is already corrected when the constructor returns.
     */
    init {
        ensureBounds()
    }
    
    /**
     * Replaces a zero resolution width or height with the default and saves the settings.
     */
    fun ensureBounds() {
        // Width and height are checked on their own. Width 0 with height 600 becomes 1280x600, and
        // if both are zero the settings are saved twice, once after each repair.
        if (resolutionWidth == 0) {
            resolutionWidth = 1280

            GraphicsSettingsIO.saveSettings(this)
            println("Ensuring bounds...")
        }
        if (resolutionHeight == 0) {
            resolutionHeight = 720

            GraphicsSettingsIO.saveSettings(this)
            println("Ensuring bounds...")
        }
    }
}
