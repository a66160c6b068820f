/*
 * Defines what a HUD skin must supply: panel backgrounds and tints, text colors and fonts, each
 * looked up by a string key.
 */
package com.jalvera.game.client.ui.hud

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable

interface HUDTheme {
    fun getId(): String
    fun getPanelBackground(panelId: String): TextureRegionDrawable
    fun getPanelTint(panelId: String): Color
    fun getTextColor(textType: String): Color
    fun getFont(fontType: String): BitmapFont
}
