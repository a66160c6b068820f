/*
 * Keeps a label showing the translated description of whichever pickaxe is selected in the select
 * box, replacing the text on each change event the box fires.
 */
package com.jalvera.game.client.ui.dialogs.mining

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisSelectBox
import com.jalvera.game.client.ui.dialogs.mining.MiningUIService.PickaxeTranslateData

class MiningRadarPickaxeDescriptionListener(
	private val descriptionLabel: VisLabel,
	private val pickaxeSelector: VisSelectBox<PickaxeTranslateData>
) : ChangeListener() {

	override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
		descriptionLabel.setText(pickaxeSelector.selected.translatedDescription)
	}
}
