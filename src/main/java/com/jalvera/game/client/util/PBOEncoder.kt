/*
 * Turns a string into Base64 text of its UTF-8 bytes and back, using libGDX's Base64Coder.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.utils.Base64Coder

fun encode(original: String): String {
    val bytes = Base64Coder.encode(original.toByteArray())
    return String(bytes)
}

fun decode(encoded: String): String {
    val bytes = Base64Coder.decode(encoded)
    return String(bytes)
}
