package com.jalvera.game.client.ui.dialogs.ranked

/**
 * What the ladder dialog is given to run the ranked battles it finds; the dialog calls nothing on
 * it yet.
 */
interface BattleEngine
