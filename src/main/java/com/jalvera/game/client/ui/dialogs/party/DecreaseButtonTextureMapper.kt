/*
 * Turns a texture name into a drawable through UIUtils.getTextureRegion, and is handed to
 * getImageButton for the red decrease button; a null name throws at the non-null assertion.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.Function

object DecreaseButtonTextureMapper : Function<String?, TextureRegionDrawable> {
    override fun apply(full: String?): TextureRegionDrawable {
        return UIUtils.getTextureRegion(full!!)
    }
}
