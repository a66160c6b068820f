/*
 * Toggles the texture consolidation method and the consolidation benchmark mode from keyboard
 * input, and must be polled regularly (for example once per frame) through checkInput. Each key is
 * edge-detected, so holding F9 or F10 acts once per press. F9 flips the method held by
 * TextureConsolidatorFactory, F10 starts or stops benchmarking in ConsolidationMetricsTracker, and
 * every result is only written to the log.
 */
package com.jalvera.game.client.entity.player.animation.consolidation

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input

/**
 * Handles F9/F10 key input for toggling the consolidation method and benchmark mode.
 */
object ConsolidationInputHandler {

    /**
     * Remembers whether the key was down at the previous check, so a toggle fires only on the
     * up-to-down transition.
     */
    private var f9Pressed = false
    private var f10Pressed = false


    fun checkInput() {
        // F9: Toggle consolidation method
        if (Gdx.input.isKeyPressed(Input.Keys.F9)) {
            if (!f9Pressed) {
                f9Pressed = true
                toggleConsolidationMethod()
            }
        } else {
            // Releasing the key rearms the toggle for the next press.
            f9Pressed = false
        }

        // F10: Toggle benchmark mode
        if (Gdx.input.isKeyPressed(Input.Keys.F10)) {
            if (!f10Pressed) {
                f10Pressed = true
                toggleBenchmarkMode()
            }
        } else {
            f10Pressed = false
        }
    }

    private fun toggleConsolidationMethod() {
        TextureConsolidatorFactory.toggleMethod()

        // Get the new method and show feedback
        val newMethod = TextureConsolidatorFactory.getCurrentMethod()
        Gdx.app.log("ConsolidationInputHandler", "Switched to $newMethod consolidation method")

        showMessage("Consolidation method: $newMethod")
        showMessage("Note: Change equipment to see new method in action")
    }

    private fun toggleBenchmarkMode() {
        // Reads the tracker's own flag, so pressing F10 always inverts whatever state the tracker
        // is in.
        if (ConsolidationMetricsTracker.isBenchmarkModeActive()) {
            ConsolidationMetricsTracker.stopBenchmarkMode()
            Gdx.app.log("ConsolidationInputHandler", "Benchmark mode stopped")
            showMessage("Benchmark mode: OFF")
        } else {
            ConsolidationMetricsTracker.startBenchmarkMode()
            Gdx.app.log("ConsolidationInputHandler", "Benchmark mode started")
            showMessage("Benchmark mode: ON (switches every 30s)")
        }
    }

    private fun showMessage(message: String) {
        // Messages are only logged
        Gdx.app.log("ConsolidationInputHandler", "UI Message: $message")
    }
}
