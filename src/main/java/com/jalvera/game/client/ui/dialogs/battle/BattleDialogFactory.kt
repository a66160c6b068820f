/*
 * Creates a V2BattleDialog for each battle kind: each method builds an empty dialog, runs the
 * initializer that matches its params type, then returns the dialog.
 */
package com.jalvera.game.client.ui.dialogs.battle

object BattleDialogFactory {
    @JvmStatic
    fun forWildBattle(params: WildBattleParams): V2BattleDialog {
        val dialog = V2BattleDialog()
        dialog.initializeWildBattle(params)
        return dialog
    }

    @JvmStatic
    fun forNpcBattle(params: NpcBattleParams): V2BattleDialog {
        val dialog = V2BattleDialog()
        dialog.initializeNpcBattle(params)
        return dialog
    }

    @JvmStatic
    fun forPvpBattle(params: PvpBattleParams): V2BattleDialog {
        val dialog = V2BattleDialog()
        dialog.initializePvpBattle(params)
        return dialog
    }
}
