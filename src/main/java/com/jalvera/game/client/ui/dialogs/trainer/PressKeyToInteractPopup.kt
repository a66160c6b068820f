/*
 * Shows a floating prompt, an animated key above "Press <key> to talk to <username>", that fades
 * in while the player stands on one of the trigger positions. draw advances the fade each frame
 * and hides the popup otherwise. positionDialog places it by projecting the world draw position
 * through the camera, and setInteractionInProcess hides it during an interaction.
 */
package com.jalvera.game.client.ui.dialogs.trainer

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.ObjectSet
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService
import com.jalvera.game.client.ui.widget.AnimatedImage

class PressKeyToInteractPopup(
	private val triggerLocations: ObjectSet<Vector2>,
	val player: OurPlayer,
	val username: String,
	val gameCamera: OrthographicCamera,
	private val drawPosition: Vector2
) : VisTable() {
	private var currentAlpha = 0f
	private var interactionInProcess = false
	private val projection = Vector3()

	init {
		val keyImage = AnimatedImage(
			TextureRegion(UIUtils.getAtlasRegion("animated_key"))
			, 1, 2
		)

		val text = InformationLabel(
			"Press ${ClientModule.getKeyBindingService().getKeyCharacter(KeyBindingService.CommandType.NPC_INTERACT)} to talk to $username.",
			UIUtils.getLabelStyle("assets/ui/font/tc_fonts/tc_default_large.ttf", Color.WHITE)
		).container

		add(
			VisTable().apply {
				add(keyImage).row()
				add(text)
			}
		)

		pack()
		this.setTransform(true)
		// setTransform(true) lets the actor's scale affect its children; scaleBy(-0.5f) takes the
		// default scale of 1 down to 0.5.
		this.scaleBy(-0.5f)
	}

	override fun draw(batch: Batch?, parentAlpha: Float) {
		// The player position must exactly equal a stored Vector2. Alpha rises 0.01 per drawn
		// frame, about 100 frames to full, and resets to 0 on leaving so each visit fades in
		// again.
		if (!interactionInProcess && triggerLocations.contains(player.position)) {
			if (currentAlpha < 1f) {
				currentAlpha += 0.01f
			}
			super.draw(batch, currentAlpha)
		} else {
			currentAlpha = 0f
		}
	}

	fun positionDialog(gameCamera: OrthographicCamera) {
		// Example: a width of 200 gives 200 / 8 - 15 = 10, so x shifts left by 10 world units
		// before projecting to screen coordinates.
		val widthToDeduct = width / 8 - 15
		projection[drawPosition.x - widthToDeduct, drawPosition.y] = 0f
		gameCamera.project(projection)
		setPosition(projection.x, projection.y)
	}

	fun setInteractionInProcess(it: Boolean) {
		interactionInProcess = it
	}
}
