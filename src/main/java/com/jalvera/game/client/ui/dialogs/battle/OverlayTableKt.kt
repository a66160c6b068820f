/*
 * Helpers for OverlayTable: a null-tolerant way to push a table onto a Stack, and the mapping from
 * weather and terrain values to the image base names that Overlay.getRegion loads.
 */
@file:JvmName("OverlayTableKt")

package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import java.util.Locale

internal fun VisTable?.addToStack(stack: Stack) {
    this?.let { stack.add(it) }
}

/**
 * The harsh variants reuse their plain counterpart's image, and SNOW uses the hail image. NONE and
 * any other value map to "unknown".
 */
internal fun getImageName(weather: NetworkProtocol.NetworkMessage.Weather): String = when (weather) {
    NetworkProtocol.NetworkMessage.Weather.SUN -> "sunny_day"
    NetworkProtocol.NetworkMessage.Weather.RAIN -> "rain"
    NetworkProtocol.NetworkMessage.Weather.SNOW -> "hail"
    NetworkProtocol.NetworkMessage.Weather.SANDSTORM -> "sandstorm"
    NetworkProtocol.NetworkMessage.Weather.HARSH_SUNGLIGHT -> "sunny_day"
    NetworkProtocol.NetworkMessage.Weather.HARSH_RAIN -> "rain"
    NetworkProtocol.NetworkMessage.Weather.HAIL -> "hail"
    else -> "unknown"
}

/**
 * The lowercased constant name plus a suffix, so a constant named GRASSY would map to
 * "grassy_terrain".
 */
internal fun getImageName(terrainEffect: NetworkProtocol.NetworkMessage.TerrainEffect) =
    "${terrainEffect.name.lowercase(Locale.ENGLISH)}_terrain"
