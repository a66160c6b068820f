@file:JvmName("ModeratorCommandsUIServiceKt")

package com.jalvera.game.client.ui.dialogs.moderation

/**
 * Utility function to convert a List<T> to an Array<T>
 */
private fun <E> List<E>.toArray(): com.badlogic.gdx.utils.Array<E> {
    // Copies elements in list order into a new libGDX Array; an empty list gives an empty Array.
    val toReturn = com.badlogic.gdx.utils.Array<E>()
    this.forEach { item ->
        toReturn.add(item)
    }

    return toReturn
}
