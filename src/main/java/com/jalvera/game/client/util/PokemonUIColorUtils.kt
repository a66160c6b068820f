/*
 * IVs up to 10 map to red, 11 to 20 to orange, and higher values to green.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.graphics.Color

fun getColorForIv(ivValue: Int): Color {
    val color = when {
        ivValue <= 10 -> Color.RED
        ivValue <= 20 -> Color.ORANGE
        else -> Color.GREEN
    }
    return color
}
