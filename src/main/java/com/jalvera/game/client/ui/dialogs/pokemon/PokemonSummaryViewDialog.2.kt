package com.jalvera.game.client.ui.dialogs.pokemon

import com.badlogic.gdx.utils.Array

private fun <E> Collection<E>.toLibgdxArray(): Array<E> {
    // Presizing to the collection size avoids regrowth while adding elements.
    val array = Array<E>(this.size)
    // Elements keep the collection's iteration order.
    for (e in this) {
        array.add(e)
    }
    return array
}
