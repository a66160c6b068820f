package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.FontManager
import com.jalvera.game.client.util.V2UI

/**
 * Styles shared by the ladder dialog's widgets, built on first use.
 */
object LadderApp {
    private const val TAURI_FONT = "assets/ui/font/Tauri-Regular.ttf"

    /** The default dropdown with white Tauri text at size 13. */
    val selectBoxTauriWhiteFont13Style: SelectBox.SelectBoxStyle by lazy {
        UIUtils.getDefaultSelectBoxStyle(FontManager.getFont(TAURI_FONT, 13))
    }

    /** The square V2 button in Tauri at size 12, as the dialog's smaller buttons use. */
    val tauriTextButtonHalfStyle: TextButton.TextButtonStyle by lazy {
        V2UI.SquareTextButtonBuilder().apply {
            fontPath = TAURI_FONT
            fontSize = 12
        }.build().style
    }
}
