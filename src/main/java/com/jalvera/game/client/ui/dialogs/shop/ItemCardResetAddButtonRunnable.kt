/*
 * Undoes the add button's success state by restoring the localized add-to-cart label, enabling the
 * button again and putting back the colour copied before the tint.
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.ui.TextButton

internal class ItemCardResetAddButtonRunnable(private val addButton: TextButton, private val dialog: ModernShopDialog, private val originalColor: Color) : Runnable {
    override fun run() {
        addButton.setText(dialog.localeService.get("add_to_cart"))
        addButton.setDisabled(false)
        addButton.setColor(originalColor)
    }
}
