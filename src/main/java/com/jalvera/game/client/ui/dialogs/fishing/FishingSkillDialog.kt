package com.jalvera.game.client.ui.dialogs.fishing

/**
 * Rod id meaning that no fishing rod is equipped
 */
private const val NO_FISHING_ROD_ID = -1
