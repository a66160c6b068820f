/*
 * Holds global debug-profiler state: one nullable GLProfiler, a root VisTable, a DebugTable for
 * each render layer, and tables for texture and consolidation stats. Only create() changes any
 * state. The enable, reset, update and init functions all have empty bodies.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.profiling.GLProfiler
import com.badlogic.gdx.scenes.scene2d.Stage
import com.kotcrab.vis.ui.widget.VisTable

var instance: GLProfiler? = null

val debugRoot = VisTable()

val mapBackLayerTable = DebugTable("Map Back")
val mapFrontLayerTable = DebugTable("Map Front")
val mainStageLayerTable = DebugTable("Main Stage")
val secondaryStageLayerTable = DebugTable("Secondary Stage")
val particleLayerTable = DebugTable("Particle Layer")
val lightLayerTable = DebugTable("Light Layer")
val playerAndBridgeTable = DebugTable("Player and Bridge")

val textureStatsTable = TextureStatsTable()
val consolidationMetricsTable = ConsolidationMetricsTable()

/**
 * Each call builds a new GLProfiler on Gdx.graphics and overwrites any earlier instance. The stage
 * argument is not read.
 */
fun create(stage: Stage) {
    instance = GLProfiler(Gdx.graphics)
}

fun enable() {
    // no-op
}

fun reset() {
    // no-op
}

fun updateLabelsForMapBackLayer() {}
fun updateLabelsForMapFrontLayer() {}
fun updateMainStageLayerTable() {}
fun updateParticleLayerTable() {}
fun updateSecondaryStageLayerTable() {}
fun updateLightLayerTable() {}
fun updatePlayerAndBridgeLabels() {}

fun updateTextureStats() {
    // no-op
}

fun initTables() {
    // no-op
}
