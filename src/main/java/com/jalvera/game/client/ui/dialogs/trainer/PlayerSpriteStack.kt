/*
 * Builds the layered player sprite from separate VisImage actors, each wrapped in its own
 * Container and added to this Stack from back to front: back mount, body, eyes, sorted paperdolls,
 * front mount. Each image is enlarged by the actor's scale around an origin that carries the mount
 * offsets. Eyes and paperdolls on a bike sit in containers with a negative bottom pad.
 */
package com.jalvera.game.client.ui.dialogs.trainer

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.kotcrab.vis.ui.widget.VisImage
import com.jalvera.game.client.entity.player.sprite.StaticSprite
import com.jalvera.game.client.entity.player.sprite.StaticSpritePaperDoll

class PlayerSpriteStack(
	private val sprite: StaticSprite,
	private val scale: Float = 2f
) : Stack() {
	init {
		resetAndInit()
	}
	private fun resetAndInit() {
		// Mount Back
		if (sprite.isMounted) {
			create2xImagePaperdollImage(sprite.mountBack).apply {
				originY = height / 2
				this@PlayerSpriteStack.add(createAndAddToTable(this))
			}
		}

		// Body
		if (!sprite.isMounted && !sprite.isOnBike) {
			create2xImagePaperdollImage(sprite.skin)
		} else {
			create2xImagePaperdollImage(sprite.skin, sprite.playerOffsetX, sprite.playerOffsetY)
		}.apply {
			this@PlayerSpriteStack.add(createAndAddToTable(this))
		}


		// Eyes
		if (sprite.isOnBike) {
			// On a bike, the eyes use the default origin and are shifted by the container's -11
			// bottom padding instead of the player offsets.
			this.add(createAndAddToTableForBike(create2xImagePaperdollImage(sprite.eyes)))
		} else if (sprite.isMounted) {
			this.add(create2xImagePaperdollImage(sprite.eyes, sprite.playerOffsetX, sprite.playerOffsetY).let { createAndAddToTable(it) })
		} else {
			this.add(create2xImagePaperdollImage(sprite.eyes).let { createAndAddToTable(it) })
		}

		// Paperdolls
		for (pd in sprite.paperDolls.sortedBy { it.paperDollType }) {
			val image = to2xPaperdollImage(pd, sprite)
			this@PlayerSpriteStack.add(if (sprite.isOnBike) createAndAddToTableForBike(image) else createAndAddToTable(image))
		}

		// Mount Front
		if (sprite.isMounted || sprite.isOnBike) {
			this.add(create2xImagePaperdollImage(sprite.mountFront).apply {
				originY = height / 2
			}.let { createAndAddToTable(it) })
		}
	}

	private fun create2xImagePaperdollImage(textureRegion: TextureRegion): VisImage {
		return VisImage(textureRegion).apply {
			setScale(scale)
			this.originX = width / 2
			// Scaling pivots on this point, which lies 16 pixels below the image's vertical
			// centre.
			this.originY = height / 2 - 16
		}
	}

	private fun create2xImagePaperdollImage(textureRegion: TextureRegion, mountXOffset: Int, mountYOffset: Int): VisImage {
		return VisImage(textureRegion).apply {
			setScale(scale)
			this.originX = width / 2 + mountXOffset
			// Example: width 32 with x offset 4 gives originX 20, and y offset 10 gives originY
			// -5. Scaling around this point moves the enlarged image away from its unscaled spot.
			this.originY = -mountYOffset.toFloat() / 2
		}
	}

	private fun to2xPaperdollImage(
		paperdoll: StaticSpritePaperDoll,
		currentSpriteInfo: StaticSprite
	): VisImage {
		// Only mounted sprites get the offsets; bike paperdolls rely on the bike container. The
		// tint is applied through the actor color, which defaults to white.
		return if (currentSpriteInfo.isMounted) {
			create2xImagePaperdollImage(paperdoll.region, currentSpriteInfo.playerOffsetX, currentSpriteInfo.playerOffsetY)
		} else {
			create2xImagePaperdollImage(paperdoll.region)
		}.also { it.color = paperdoll.color ?: Color.WHITE }
	}

	private fun createAndAddToTable(image: VisImage): Container<VisImage> {
		return Container(image)
	}

	private fun createAndAddToTableForBike(image: VisImage): Container<VisImage> {
		return Container(image).apply { this.padBottom(-11f) }
	}
}
