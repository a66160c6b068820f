package com.jalvera.game.client.ui.dialogs.mining

/**
 * Negative sentinel for the absence of a pickaxe skin.
 */
private const val NO_PICKAXE_SKIN_ID = -1

/**
 * Negative sentinel for the absence of a pickaxe item.
 */
private const val NO_PICKAXE_ITEM_ID = -1
