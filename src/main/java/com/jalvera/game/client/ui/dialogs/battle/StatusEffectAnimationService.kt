package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.MiscStatusType

/**
 * Plays short status tints and motions on a battler image. Each effect adds its own actions, so
 * colour and movement run in parallel on the same image.
 */
class StatusEffectAnimationService() {
    fun drawStatusOnUs(statusEffect: MiscStatusType, context: BattleScreenContext) {
        drawEffect(
            context.ourTable,
            context.enemyTable,
            context.ourPokemonImage,
            context.moveEffectTable,
            statusEffect
        )
    }

    fun drawStatusOnEnemy(statusEffect: MiscStatusType, context: BattleScreenContext) {
        drawEffect(
            context.enemyTable,
            context.ourTable,
            context.enemyPokemonImage,
            context.moveEffectTable,
            statusEffect
        )
    }

    private fun drawEffect(
        ourTable: Table,
        otherTable: Table,
        ourImage: Image,
        moveEffectTable: Table,
        statusEffect: MiscStatusType
    ) {
        when (statusEffect) {
            MiscStatusType.Tox -> drawToxicEffect(ourImage)
            MiscStatusType.Psn -> drawPoisonEffect(ourImage)
            MiscStatusType.Burn -> drawBurnEffect(ourImage)
            MiscStatusType.Paralyzed -> drawParalysisEffect(ourImage)
            // Only these five statuses animate; every other MiscStatusType is only logged.
            MiscStatusType.Freeze -> drawFrozenEffect(ourImage)
            else -> {
                // For other status effects, just log info
                Gdx.app.log("Status Animator", "Status effect $statusEffect for $ourTable")
            }
        }
    }

    private fun drawToxicEffect(pokemonImage: Image) {
        // Toxic (Badly Poisoned) gets a darker purple color and more intense effect
        val animationDuration = 0.25f
        // Each step is a fraction of animationDuration: 0.2 + 0.3 + 0.2 + 0.2 + 0.1 = 1.0, so the
        // whole pulse lasts 0.25s. Keep the fractions summing to 1 when retiming.
        val purpleColor = Color(0.7f, 0.3f, 0.9f, 1f) // Light purple to start
        val darkPurpleColor = Color(0.5f, 0.1f, 0.7f, 1f) // Darker purple
        // This copies the colour at call time, because the actions change pokemonImage.color
        // itself. If another tint is still running when this is called, the copy holds that tint
        // and the image ends on it.
        val originalColor = Color(pokemonImage.color)

        pokemonImage.addAction(
            Actions.sequence(
                Actions.color(purpleColor, animationDuration * 0.2f, Interpolation.sine),
                Actions.color(darkPurpleColor, animationDuration * 0.3f, Interpolation.sineIn),
                Actions.color(purpleColor, animationDuration * 0.2f, Interpolation.sineOut),
                Actions.color(darkPurpleColor, animationDuration * 0.2f, Interpolation.sine),
                Actions.color(originalColor, animationDuration * 0.1f, Interpolation.fade)
            )
        )

    }

    private fun drawPoisonEffect(pokemonImage: Image) {
        // Poison (regular) gets a purple-toned color that's lighter than toxic
        val animationDuration = 0.25f
        // The four colour steps take a quarter each, for 0.25s in total.
        val poisonColor = Color(0.6f, 0.4f, 0.8f, 1f) // Light purple
        val greenTint = Color(0.7f, 0.9f, 0.7f, 1f) // Very slight green tint
        val originalColor = Color(pokemonImage.color)

        // Pulsing effect with a color tint
        pokemonImage.addAction(
            Actions.sequence(
                Actions.color(poisonColor, animationDuration * 0.25f, Interpolation.smooth),
                Actions.color(greenTint, animationDuration * 0.25f, Interpolation.sine),
                Actions.color(poisonColor, animationDuration * 0.25f, Interpolation.smooth),
                Actions.color(originalColor, animationDuration * 0.25f, Interpolation.fade)
            )
        )

        // Add a subtle "dizzying" movement to represent the disorientation from poison
        pokemonImage.addAction(
            Actions.sequence(
                Actions.moveBy(2f, 0f, 0.0125f),      // Move right
                Actions.moveBy(-4f, 0f, 0.025f),    // Move left
                Actions.moveBy(4f, 0f, 0.025f),     // Move right
                Actions.moveBy(-2f, 0f, 0.0125f)      // Move back to center
            )
        )
    }

    private fun drawBurnEffect(pokemonImage: Image) {
        // Burn gets a flickering fire effect with color changes to represent burning
        val animationDuration = 0.2f
        // The colour fractions 0.1 + 0.2 + 0.2 + 0.1 + 0.2 + 0.2 sum to 1.0, for 0.2s in total.
        val orangeColor = Color(1f, 0.6f, 0.2f, 1f) // Orange
        val redColor = Color(1f, 0.3f, 0.2f, 1f) // Red-orange for flames
        val brightOrange = Color(1f, 0.8f, 0.4f, 1f) // Bright orange near the center
        val originalColor = Color(pokemonImage.color)

        // Flickering fire effect
        pokemonImage.addAction(
            Actions.sequence(
                Actions.color(brightOrange, animationDuration * 0.1f, Interpolation.pow2),
                Actions.color(redColor, animationDuration * 0.2f, Interpolation.sine),
                Actions.color(orangeColor, animationDuration * 0.2f, Interpolation.smooth),
                Actions.color(brightOrange, animationDuration * 0.1f, Interpolation.pow2),
                Actions.color(redColor, animationDuration * 0.2f, Interpolation.sine),
                Actions.color(originalColor, animationDuration * 0.2f, Interpolation.fade)
            )
        )

        // Subtle scale pulsing to simulate "heat waves"
        pokemonImage.addAction(
            Actions.sequence(
                Actions.scaleBy(0.05f, 0.05f, animationDuration * 0.3f, Interpolation.smooth),
                Actions.scaleBy(-0.07f, -0.07f, animationDuration * 0.4f, Interpolation.sine),
                Actions.scaleBy(0.02f, 0.02f, animationDuration * 0.3f, Interpolation.smooth)
            )
        )
    }

    private fun drawParalysisEffect(pokemonImage: Image) {
        // Paralysis gets an intense shocking effect with bright flashes and vibration
        val electricYellow = Color(1f, 1f, 0f, 1f) // Bright electric yellow
        val shockBlue = Color(0.2f, 0.6f, 1f, 1f) // Electric blue for shock effect
        val intenseWhite = Color(1f, 1f, 1f, 1f) // Bright white flash
        val originalColor = Color(pokemonImage.color)
        // The position is captured so the moveTo steps can snap back absolutely. This ends any
        // drift left by the relative moveBy steps.
        val originalX = pokemonImage.x
        // The colour sequence totals about 0.21s. The shake sequence totals about 0.13s.
        val originalY = pokemonImage.y

        // Make it flash intensely with electric color and white to represent shock
        pokemonImage.addAction(
            Actions.sequence(
                // Quick intense flash to start
                Actions.color(intenseWhite, 0.005f, Interpolation.pow2Out),
                Actions.color(electricYellow, 0.0125f, Interpolation.pow2),

                // First part of the shock effect with bright yellow
                Actions.color(originalColor, 0.0075f),
                Actions.color(shockBlue, 0.005f, Interpolation.pow2Out),
                Actions.color(electricYellow, 0.0075f),

                // Wait and then flash again to simulate intermittent electricity
                Actions.delay(0.075f),
                Actions.color(shockBlue, 0.0125f),
                Actions.color(electricYellow, 0.0125f),

                // Fade back to original color
                Actions.color(originalColor, 0.075f, Interpolation.fade)
            )
        )

        // Enhanced trembling effect to represent electric shock vibrations
        pokemonImage.addAction(
            Actions.sequence(
                // Initial movement as if being shocked
                Actions.moveBy(8f, 0f, 0.0125f, Interpolation.pow2In),

                // Then jiggle rapidly as if under electric current
                Actions.moveTo(originalX, originalY, 0.005f),
                Actions.moveBy(-5f, 0f, 0.005f),
                Actions.moveBy(10f, 0f, 0.005f),
                Actions.moveBy(-10f, 0f, 0.005f),
                Actions.moveBy(5f, 0f, 0.005f),

                // Wait a bit and then give one more shock
                Actions.delay(0.0625f),
                Actions.moveBy(6f, 2f, 0.01f),
                Actions.moveTo(originalX, originalY, 0.005f),

                // Small trembling after shock
                Actions.moveBy(-2f, 0f, 0.0025f),
                Actions.moveBy(4f, 0f, 0.0025f),
                Actions.moveBy(-4f, 0f, 0.0025f),
                Actions.moveBy(2f, 0f, 0.0025f),

                // Return to original position
                Actions.moveTo(originalX, originalY, 0.0125f)
            )
        )

    }

    /**
     * The colour sequence totals 0.205s, of which 0.1s is a held delay on the deep blue.
     */
    private fun drawFrozenEffect(pokemonImage: Image) {
        // Frozen gets an icy blue effect with some chill representation
        val iceBlue = Color(0.6f, 0.85f, 1f, 1f) // Light ice blue
        val deepFrozen = Color(0.3f, 0.6f, 0.9f, 1f) // Deeper blue for frozen effect
        val frostWhite = Color(0.9f, 0.95f, 1f, 1f) // Frosty white flash
        val originalColor = Color(pokemonImage.color)
        // The shiver offsets -1 + 2 - 2 + 1 net to zero. Each burst ends with a moveTo back to the
        // captured position.
        val originalX = pokemonImage.x
        val originalY = pokemonImage.y

        // Color transition to represent being frozen
        pokemonImage.addAction(
            Actions.sequence(
                Actions.color(frostWhite, 0.005f, Interpolation.pow2Out),
                Actions.color(iceBlue, 0.02f, Interpolation.smooth),
                Actions.color(deepFrozen, 0.03f, Interpolation.sineIn),
                Actions.delay(0.1f),
                Actions.color(iceBlue, 0.015f),
                Actions.color(deepFrozen, 0.015f),
                Actions.color(originalColor, 0.02f, Interpolation.fade)
            )
        )

        // Subtle shivering effect to represent being cold
        pokemonImage.addAction(
            Actions.sequence(
                // Initial shiver
                Actions.moveBy(0f, 2f, 0.01f, Interpolation.pow2Out),
                Actions.moveTo(originalX, originalY, 0.005f),

                // Repeated small shivers
                Actions.moveBy(-1f, 0f, 0.0025f),
                Actions.moveBy(2f, 0f, 0.0025f),
                Actions.moveBy(-2f, 0f, 0.0025f),
                Actions.moveBy(1f, 0f, 0.0025f),

                // Wait and shiver again
                Actions.delay(0.12f),
                Actions.moveBy(1f, -1f, 0.005f),
                Actions.moveTo(originalX, originalY, 0.005f),
                Actions.moveTo(originalX, originalY, 0.010f)
            )
        )

    }


}
