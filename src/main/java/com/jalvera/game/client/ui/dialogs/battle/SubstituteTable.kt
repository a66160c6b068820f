/*
 * Keeps at most one substitute sprite referenced in this table, with `substituteImage` as the
 * state everything reads. Adding fades a side-aligned image in, and removing either fades it out
 * and detaches it or clears it at once.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.assets.data.PokemonSpriteCacheKey
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils

class SubstituteTable(private val isback: Boolean) : VisTable() {
    var substituteImage: VisImage? = null
        private set
    fun addSubstitute() {
        substituteImage = VisImage(PokemonUIUtils.getPokemonTextureRegion(PokemonSpriteCacheKey("substitute", isback, false, false)))
        // Start fully transparent so the substitute fades in
        substituteImage!!.color.a = 0f
        val cell = add(substituteImage).expandX()
        // Back-side sprites anchor top-right and front-side sprites anchor bottom-left.
        if (isback)
            cell.right().top()
        else
            cell.left().bottom()
        // Alpha rises from 0 to 1 over 0.2s, then `alpha(0.9f)` with no duration snaps it to 0.9.
        substituteImage!!.addAction(Actions.sequence(
            Actions.fadeIn(0.2f),
            Actions.alpha(0.9f)
        ))
    }

    fun removeSubstitute(pokemonImage: VisImage) {
        substituteImage?.addAction(Actions.sequence(
            Actions.fadeOut(0.5f),
            Actions.removeActor()
        ))
        pokemonImage.addAction(Actions.parallel(
            Actions.alpha(1f, 0.5f)
        ))
        // The reference is cleared at once, so `isSubstituting` and `hasAnimationRunning` return
        // false while the fade-out still plays.
        substituteImage = null
    }

    fun hasAnimationRunning(): Boolean {
        substituteImage ?: return false
        return (substituteImage?.actions?.size ?: 0) > 0
    }

    fun removeSubstituteWithoutAnimation() {
        substituteImage?.actions?.clear()
        // `clear()` removes every cell and child of this table, not only the substitute.
        clear()
        substituteImage = null
    }

    fun isSubstituting(): Boolean {
        return substituteImage != null
    }
}
