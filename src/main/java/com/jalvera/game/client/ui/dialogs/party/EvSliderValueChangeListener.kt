/*
 * Forwards each change of the wrapped EV slider to the supplied callback as an Int. The float
 * slider value is truncated by toInt, so 12.7 arrives as 12.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisSlider

internal class EvSliderValueChangeListener(
    private val source: Actor,
    private val onChangeListener: (newValue: Int) -> Unit,
    private val evSlider: PartyPokemonDialog.EVSlider
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        (source as VisSlider)
        onChangeListener.invoke(evSlider.slider.value.toInt())
    }
}
