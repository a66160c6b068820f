/*
 * Turns a string key into a texture drawable through UIUtils.getTextureRegion, fitting the generic
 * Function interface used for icon lookups.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.Function

object CancelButtonIconFunction : Function<String, TextureRegionDrawable?> {
    override fun apply(it: String): TextureRegionDrawable {
        return UIUtils.getTextureRegion(it)
    }
}
