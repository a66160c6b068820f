/*
 * Image for a quick access slot that passes its hits to the owning button, so touches on the icon
 * reach the button.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Actor
import com.kotcrab.vis.ui.widget.VisImage

class QuickAccessItemIcon(
    private val owner: BagDialog.QuickAccessButton,
    region: TextureAtlas.AtlasRegion
) : VisImage(region) {

    override fun hit(x: Float, y: Float, touchable: Boolean): Actor? {
        val hit = super.hit(x, y, touchable)
        // A miss still returns null, so the button claims only points inside the image.
        return if (hit != null) owner else hit
    }

}
