/*
 * Gives the battle UI one shared texture atlas, fetched from the injector's main asset loader when
 * the object is first used, with lookups for plain and nine-patch regions by name. Three
 * image-button styles are built from named regions on first access and then reused. Each style
 * maps its up, over, down and disabled states, and the mechanics style also maps checked.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.kotcrab.vis.ui.widget.VisImageButton.VisImageButtonStyle
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.getRegion
import com.jalvera.game.client.util.hasRegion
import kotlin.jvm.JvmStatic

object V2BattleAtlas {

    private val atlas = ClientModule.getInjector().mainAssetLoader.get(
        "assets//ui/modules/battle/battle.atlas",
        TextureAtlas::class.java
    )

    @JvmStatic
    val pokemonAndControlBackgroundButtonStyle by lazy {
        pokemonAndControlPanelButtonStyle()
    }

    @JvmStatic
    val attackPpButtonStyle by lazy {
        attackAndPpButtonStyle()
    }

    @JvmStatic
    val mechanicsButtonStyle by lazy {
        battleMechanicsButtonStyle()
    }

    @JvmStatic
    fun getNinePatchRegion(name: String): NinePatchDrawable {
        return atlas.getNinePatchRegion(name)
    }

    @JvmStatic
    fun getRegion(name: String): TextureRegionDrawable {
        return atlas.getRegion(name)
    }

    /**
     * This lets callers test a name before calling getRegion or getNinePatchRegion.
     */
    @JvmStatic
    fun hasRegion(name: String): Boolean {
        return atlas.hasRegion(name)
    }

    private fun pokemonAndControlPanelButtonStyle() : VisImageButtonStyle {
        val style = VisImageButtonStyle()
        style.up = getRegion("button_menu")
        style.over = getRegion("button_menu_hovered")
        style.down = getRegion("button_menu_selected")
        style.disabled = getRegion("button_menu_disabled")

        return style
    }

    private fun battleMechanicsButtonStyle() : VisImageButtonStyle {
        val style = VisImageButtonStyle()
        style.up = getRegion("button_mechanics")
        style.over = getRegion("button_mechanics_hovered")
        style.down = getRegion("button_mechanics_selected")
        // Checked reuses the selected region, so a toggled mechanics button keeps its pressed
        // look.
        style.checked = getRegion("button_mechanics_selected")
        style.disabled = getRegion("button_mechanics_disabled")

        return style
    }

    private fun attackAndPpButtonStyle() : VisImageButtonStyle {
        val style = VisImageButtonStyle()
        style.up = getRegion("button_move")
        style.over = getRegion("button_move_hovered")
        style.down = getRegion("button_move_selected")
        style.disabled = getRegion("button_move_disabled")

        return style
    }
}
