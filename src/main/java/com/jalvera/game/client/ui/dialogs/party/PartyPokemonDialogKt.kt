/*
 * Adds orAll, which ORs every Boolean in a collection; an empty collection gives false.
 */
@file:JvmName("PartyPokemonDialogKt")

package com.jalvera.game.client.ui.dialogs.party

internal fun Collection<Boolean>.orAll(): Boolean = fold(false) { acc: Boolean, b: Boolean ->
    acc || b
}
