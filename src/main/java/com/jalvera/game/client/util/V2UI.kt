package com.jalvera.game.client.util

import com.badlogic.gdx.graphics.Color

/**
 * Header and off-white share one value but stay separate names.
 */
val COLOR_HEADER = Color.valueOf("#e6e6e6")
val OFF_WHITE = Color.valueOf("#e6e6e6")
val COLOR_ADD = Color.valueOf("#38bdf8")
val COLOR_DANGER = Color.valueOf("#ef4444")
