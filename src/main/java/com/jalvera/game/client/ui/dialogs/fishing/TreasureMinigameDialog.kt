package com.jalvera.game.client.ui.dialogs.fishing

import com.badlogic.gdx.Input.Keys
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.github.tommyettinger.textra.TextraLabel
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.screens.MainGameScreen
import com.jalvera.game.client.util.ShadowedLabel
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.toShadowPBOLabel
import com.jalvera.game.client.util.V2UI
import kotlin.math.abs

/**
 * Minigame overlay for treasure fishing: an indicator moves back and forth on a
 * horizontal or vertical bar and has to be stopped inside the success zone.
 *
 * Starts with a 3-second countdown, then runs a timer derived from the reaction time.
 * The game is stopped with the Stop button, the SPACE key, or when the timer runs out.
 */
class TreasureMinigameDialog(
    private val targetPosition: Float,        // Target zone center position (0.0 to 1.0)
    reactionTimeMs: Int,                      // Reaction time in milliseconds
    private val isHorizontal: Boolean,        // true = horizontal bar, false = vertical bar
    private val successThreshold: Float,      // Width of the success zone as a fraction of the bar
    private val mainStage: Stage,
    private val mapManager: MapManager,
    private val onResult: (success: Boolean, finalPosition: Float, targetPosition: Float, reactionTimeMs: Long) -> Unit
) {

    // Root overlay group
    private val overlayGroup = Group()

    // Game state
    private var gameStartTime: Long = 0
    private var timerRunning = false
    /**
     * Integer division truncates to whole seconds, e.g. 4500 ms gives 4. The timer then ticks once
     * per second, so the game auto-stops after that many ticks.
     */
    private var timerValue = reactionTimeMs / 1000  // Use calculated reaction time
    private var countdownValue = 3                   // Countdown before game starts
    private var isCountingDown = true                // Start with countdown

    // UI elements
    private val backgroundImageNinePatch: NinePatchDrawable = UIUtils.getNinePatch("fishing_background")
    private val movingBarImageNinePatch: NinePatchDrawable = UIUtils.getNinePatch("fishing_bar")
    private val treasureChestImage = VisImage(UIUtils.getTextureRegion("fishing-treasure"))
    private val timerLabel: VisLabel
    private val barWidget: BarWidget
    private val stopButton: TextButton
    private val resultLabel: VisLabel
    private val countdownLabel: TextraLabel          // For countdown
    private val spaceKeyListener: InputListener

    init {
        // The map keyboard is locked for the whole life of the overlay and unlocked only when the
        // close fade finishes.
        mapManager.setKeyboardLock(true)

        overlayGroup.setSize(mainStage.viewport.worldWidth, mainStage.viewport.worldHeight)
        overlayGroup.setPosition(0f, 0f)

        // Semi-transparent background
        val background = Image(TextureRegionDrawable(V2UI.WHITE_PIXEL))
        background.setSize(mainStage.viewport.worldWidth, mainStage.viewport.worldHeight)
        background.setPosition(0f, 0f)
        background.color = Color(0f, 0f, 0f, 0.75f)
        overlayGroup.addActor(background)

        // Main game container using VisTable
        val gameContainer = VisTable()
        gameContainer.defaults().pad(10f)

        // Title Area
        val titleContainer = VisTable()
        treasureChestImage.setSize(56f, 56f)

        titleContainer.add(treasureChestImage).size(56f).padRight(12f)
        titleContainer.add(
            ShadowedLabel(
                LocaleService.COMMON["treasure.title"],
                "assets/ui/font/toxigenesis.ttf",
                48,
                Color(1f, 0.843f, 0f, 1f),    // Gold color #FFD700
                Color(0f, 0f, 0f, 0.8f),      // Black shadow with 0.8 alpha
                3f
            )
        )
        gameContainer.add(titleContainer).padBottom(20f).row()

        // Instructions
        val instructionsText = if (MainGameScreen.isMobile()) {
            LocaleService.COMMON["treasure.instructions.mobile"]
        } else {
            LocaleService.COMMON["treasure.instructions.desktop"]
        }

        val instructions = instructionsText.toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            16,
            Color.WHITE
        )
        instructions.setWrap(true)
        instructions.setAlignment(Align.center)
        gameContainer.add(instructions).width(600f).padBottom(30f).row()

        // Timer Display
        timerLabel = timerValue.toString().toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            24,
            Color(0f, 0.737f, 0.831f, 1f) // #00BCD4
        )
        timerLabel.setAlignment(Align.center)
        timerLabel.isVisible = false // Hidden during countdown
        gameContainer.add(timerLabel).size(80f, 40f).padBottom(15f).row()

        // Bar Widget (proper dimensions based on orientation)
        val barWidth = if (isHorizontal) 400f else 30f
        val barHeight = if (isHorizontal) 30f else 400f

        barWidget = BarWidget(
            isHorizontal = this.isHorizontal,
            targetPosition = this.targetPosition,
            barWidth = barWidth,
            barHeight = barHeight,
            successThreshold = this.successThreshold,  // Use calculated success threshold
            reactionTimeMs = reactionTimeMs  // Pass reaction time to BarWidget
        )
        gameContainer.add(barWidget).size(barWidth, barHeight).padBottom(25f).row()

        // Stop Button
        stopButton = V2UI.RoundTextButtonBuilder().apply {
            text = LocaleService.COMMON["treasure.stop_button"]
            fontSize = 24
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = Color(0.129f, 0.588f, 0.953f, 1f) // Blue color #2196F3
        }.build()
        stopButton.setSize(200f, 60f)
        stopButton.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                stopGame(true)
            }
        })
        gameContainer.add(stopButton).size(200f, 60f).padBottom(15f).row()

        // Result Label (empty initially)
        resultLabel = "".toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            20,
            Color.WHITE
        )
        resultLabel.setAlignment(Align.center)
        gameContainer.add(resultLabel).height(30f)

        // Position the container
        gameContainer.pack()
        // pack runs first so width and height hold the laid-out size used for centering.
        val centerX = (mainStage.viewport.worldWidth - gameContainer.width) / 2f
        val centerY = (mainStage.viewport.worldHeight - gameContainer.height) / 2f
        gameContainer.setPosition(centerX, centerY)

        overlayGroup.addActor(gameContainer)

        // Create countdown label (in center of screen)
        countdownLabel = "3".toShadowPBOLabel(
            "assets/ui/font/toxigenesis.ttf",
            48,
            Color(1f, 0.843f, 0f, 1f) // Gold color #FFD700
        )

        overlayGroup.addActor(countdownLabel)
        // setPosition with Align.center uses the label's current size. The label is re-centered
        // after every text change because "2", "1" and the go text differ in width.
        centerCountdownLabel()

        // Add SPACE key listener
        spaceKeyListener = object : InputListener() {
            override fun keyDown(event: InputEvent, keycode: Int): Boolean {
                // SPACE is consumed only while the game runs. During the countdown and the result
                // delay it falls through to other listeners, and all other keys always do.
                return if (keycode == Keys.SPACE && timerRunning) {
                    stopGame(true)
                    true
                } else false
            }
        }
        mainStage.addListener(spaceKeyListener)

        // Start with fade-in animation then countdown
        overlayGroup.color.a = 0f
        overlayGroup.addAction(Actions.fadeIn(0.4f))
        mainStage.addActor(overlayGroup)

        startCountdown()
    }

    private fun startCountdown() {
        // Play countdown sound effect
        ClientModule.getSoundManager().playCountdownSound()
        
        // The countdown lasts 3.5 s in total: three 1 s steps, then 0.5 s showing the go text
        // before play begins.
        overlayGroup.addAction(
            Actions.sequence(
                Actions.delay(1f),
                Actions.run {
                    countdownValue = 2
                    countdownLabel.setText("2")
                    centerCountdownLabel()
                },
                Actions.delay(1f),
                Actions.run {
                    countdownValue = 1
                    countdownLabel.setText("1")
                    centerCountdownLabel()
                },
                Actions.delay(1f),
                Actions.run {
                    countdownLabel.setText(LocaleService.COMMON["treasure.countdown.go"])
                    centerCountdownLabel()
                },
                Actions.delay(0.5f),
                Actions.run {
                    countdownLabel.isVisible = false
                    timerLabel.isVisible = true // Show main timer
                    // The countdown flag is cleared before startGame so it is already false once
                    // timerRunning becomes true.
                    isCountingDown = false
                    startGame() // Start the actual game
                }
            )
        )
    }

    private fun centerCountdownLabel() {
        val centerX = mainStage.viewport.worldWidth / 2f
        val centerY = mainStage.viewport.worldHeight / 2f
        countdownLabel.setPosition(centerX, centerY, Align.center)
    }

    private fun startGame() {
        // Timer and game starts only after countdown completes
        gameStartTime = System.currentTimeMillis()
        // timerRunning is what enables SPACE and stopGame. Until this line, both are ignored.
        timerRunning = true
        
        overlayGroup.addAction(
            Actions.forever(
                Actions.sequence(
                    Actions.delay(1f),
                    Actions.run {
                        // This is a second guard so that a tick never changes the label or stops
                        // the game once timerRunning is false.
                        if (!timerRunning) return@run
                        timerValue--
                        timerLabel.setText(timerValue.toString())

                        // Auto-stop when timer reaches 0
                        if (timerValue <= 0) {
                            stopGame(false)
                        }
                    }
                )
            )
        )
        
        // Start bar animation
        barWidget.startAnimation()
    }

    private fun stopGame(manual: Boolean) {
        // The Stop button, SPACE and the timer can each call this, and the button stays clickable
        // during the countdown. This guard means only the first call after startGame reports a
        // result, and calls before the game starts do nothing.
        if (!timerRunning) return

        timerRunning = false

        // Hide stop button
        stopButton.isVisible = false

        // Stop all ongoing actions (including timer)
        overlayGroup.actions.clear()

        // Stop bar animation
        barWidget.stopAnimation()

        // Calculate result using calculated success threshold
        val reactionTime = System.currentTimeMillis() - gameStartTime
        val finalPosition = barWidget.getCurrentPosition()
        val distance = abs(targetPosition - finalPosition)
        // Success needs the indicator strictly within half the zone width of the target. For
        // example, target 0.5 with threshold 0.2 needs a final position inside (0.4, 0.6). This
        // matches the green zone drawn by BarWidget, which is threshold wide and centered on the
        // target.
        val success = distance < successThreshold / 2f  // Use calculated success threshold

        // Play appropriate sound effect based on result
        if (success) {
            ClientModule.getSoundManager().playFishingGameSuccessSound()
        } else {
            ClientModule.getSoundManager().playFishingGameFailSound()
        }

        // Show result
        resultLabel.color = if (success) Color.GREEN else Color.RED
        resultLabel.setText(
            LocaleService.COMMON[if (success) "treasure.result_success" else "treasure.result_missed"]
        )

        // Wait and return result
        overlayGroup.addAction(
            Actions.sequence(
                Actions.delay(1.5f),
                Actions.run {
                    // close only schedules a 0.3 s fade, so onResult runs while the overlay is
                    // still on stage. Removal and the keyboard unlock come later.
                    close()
                    onResult(success, finalPosition, targetPosition, reactionTime)
                }
            )
        )
    }

    private fun close() {
        overlayGroup.addAction(
            Actions.sequence(
                Actions.fadeOut(0.3f),
                Actions.run {
                    overlayGroup.remove()
                    mainStage.removeListener(spaceKeyListener)
                    // This releases the lock taken in init. It is the only place the lock is
                    // lifted.
                    mapManager.setKeyboardLock(false)
                }
            )
        )
    }

    /**
     * Custom widget for both horizontal and vertical bars.
     * Draws a success zone, a target marker and an indicator that moves
     * back and forth between 0.1 and 0.9.
     */
    private inner class BarWidget(
        private val isHorizontal: Boolean,    // Orientation of the bar
        private val targetPosition: Float,   // Target zone center (0.0 to 1.0)
        private val barWidth: Float,
        private val barHeight: Float,
        private val successThreshold: Float, // Success threshold for drawing target zone
        reactionTimeMs: Int                   // Calculated reaction time in milliseconds
    ) : Group() {

        private var animationRunning = false
        /**
         * The indicator starts at the lower bound moving upward, which matches fillDirection = 1.
         */
        private var indicatorPosition = 0.1f
        private var fillDirection = 1  // 1 = increasing, -1 = decreasing

        // Calculate fill speed based on reaction time for optimal gameplay
        private val fillSpeed: Float = calculateFillSpeed(reactionTimeMs)

        private val cachedBackground: Image

        init {
            // Set actual size
            setSize(barWidth, barHeight)

            // Create cached background using white pixel texture
            cachedBackground = Image(TextureRegionDrawable(V2UI.WHITE_PIXEL)).apply {
                setSize(barWidth, barHeight)
                setPosition(0f, 0f)
            }
        }

        /**
         * This assumes a positive reactionTimeMs. The result is in bar fractions per second.
         */
        private fun calculateFillSpeed(reactionTimeMs: Int): Float {
            // Calculate speed based on reaction time
            // The indicator moves between 0.1 and 0.9, so a full cycle
            // (up and back down) covers a distance of 1.6
            // It should complete 2.5 full cycles within the reaction time
            
            // Calculate total distance covered in 2.5 cycles
            val rangeSpan = 1.6f          // Distance of one full cycle
            val targetCycles = 2.5f       // Exact number of cycles we want
            val totalDistance = rangeSpan * targetCycles  // Total distance for 2.5 cycles
            
            // Calculate speed: total distance / reaction time
            val reactionTimeSeconds = reactionTimeMs / 1000f
            // With the 1.6 cycle distance and 2.5 cycles, 4000 ms gives 4.0 / 4 = 1.0 bar
            // fractions per second, so one full cycle takes 1.6 s.
            val calculatedSpeed = totalDistance / reactionTimeSeconds
            
            return calculatedSpeed
        }

        fun startAnimation() {
            animationRunning = true
        }

        fun stopAnimation() {
            animationRunning = false
        }

        fun getCurrentPosition(): Float = indicatorPosition

        override fun act(delta: Float) {
            super.act(delta)

            if (!animationRunning) return

            // Reciprocal movement: increase to max, decrease to min, repeat
            indicatorPosition += fillSpeed * delta * fillDirection

            // Check boundaries and reverse direction
            if (indicatorPosition >= 0.9f) {
                indicatorPosition = 0.9f
                fillDirection = -1
            } else if (indicatorPosition <= 0.1f) {
                indicatorPosition = 0.1f
                fillDirection = 1
            }
        }

        override fun draw(batch: Batch, parentAlpha: Float) {
            super.draw(batch, parentAlpha)

            // Store original color (copy, since the batch returns its own instance)
            val originalColor = batch.color.cpy()

            // Set color for drawing
            batch.color = Color(1f, 1f, 1f, parentAlpha)

            // Draw bar background using NinePatchDrawable
            backgroundImageNinePatch.draw(batch, x, y, barWidth, barHeight)

            // Orientation-specific drawing
            if (isHorizontal) {
                // Horizontal drawing: bar background → success zone → target → indicator

                // 1. Draw green success zone (center of target zone)
                val centerX = x + targetPosition * barWidth
                // The zone width uses the same threshold as the hit test in stopGame, so what is
                // drawn matches what counts as a hit.
                val successZoneWidth = successThreshold * barWidth  // Use calculated success threshold
                val successZoneX = centerX - successZoneWidth / 2f

                // 2. Draw red target zone
                val targetZoneWidth = 6f
                // The 6-pixel marker is centered on the target so it lies in the middle of the
                // green zone.
                val targetZoneX = centerX - targetZoneWidth / 2f

                // 3. Draw blue moving indicator
                val indicatorX = x + indicatorPosition * barWidth
                val indicatorWidth = 30f
                // The indicator is centered on its position. At 0.1 on a 400-wide bar its center
                // is at x + 40 and drawing starts at x + 25.
                val indicatorDrawX = indicatorX - indicatorWidth / 2f

                // Draw in order: background already drawn, so now draw other elements

                // Draw green success zone first (behind everything)
                batch.setColor(0f, 1f, 0f, parentAlpha * 0.3f) // Green with transparency
                batch.draw(V2UI.WHITE_PIXEL, successZoneX, y, successZoneWidth, barHeight)

                // Draw red target zone
                batch.setColor(1f, 0f, 0f, parentAlpha * 0.6f) // Semi-transparent red
                batch.draw(V2UI.WHITE_PIXEL, targetZoneX, y, targetZoneWidth, barHeight)

                // Draw blue moving indicator
                batch.color = Color(1f, 1f, 1f, parentAlpha)
                movingBarImageNinePatch.draw(batch, indicatorDrawX, y, indicatorWidth, barHeight)
                
            } else {
                // Vertical drawing: bar background → success zone → target → indicator

                // For vertical: target position directly corresponds to screen position
                val centerY = y + targetPosition * barHeight

                // 1. Draw green success zone (center of target zone)
                val successZoneHeight = successThreshold * barHeight  // Use calculated success threshold
                val successZoneY = centerY - successZoneHeight / 2f

                // 2. Draw red target zone
                val targetZoneHeight = 6f
                val targetZoneY = centerY - targetZoneHeight / 2f

                // 3. Draw blue moving indicator
                val indicatorY = y + indicatorPosition * barHeight
                val indicatorHeight = 30f
                val indicatorDrawY = indicatorY - indicatorHeight / 2f

                // Draw in order: background already drawn, so now draw other elements

                // Draw green success zone first (behind everything)
                batch.setColor(0f, 1f, 0f, parentAlpha * 0.3f) // Green with transparency
                batch.draw(V2UI.WHITE_PIXEL, x, successZoneY, barWidth, successZoneHeight)

                // Draw red target zone
                batch.setColor(1f, 0f, 0f, parentAlpha * 0.6f) // Semi-transparent red
                batch.draw(V2UI.WHITE_PIXEL, x, targetZoneY, barWidth, targetZoneHeight)

                // Draw blue moving indicator
                batch.color = Color(1f, 1f, 1f, parentAlpha)
                movingBarImageNinePatch.draw(batch, x, indicatorDrawY, barWidth, indicatorHeight)
            }

            // Restore original color
            batch.color = originalColor
        }
    }
}
