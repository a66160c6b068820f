package com.jalvera.game.client.ui.dialogs.settings

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.ScrollableTextArea

/**
 * Change listener for import paste button.
 * Pastes clipboard content into the text area and scrolls to bottom.
 */
class ImportPasteListener(
    private val target: Actor,
    private val textArea: ScrollableTextArea,
    private val scrollPane: ScrollPane
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val button = target as TextButton

        // Paste clipboard content
        val clipboardText = Gdx.app.clipboard.contents
        // A null or empty clipboard leaves the existing text untouched instead of clearing it.
        if (!clipboardText.isNullOrEmpty()) {
            textArea.text = clipboardText
            textArea.invalidateHierarchy()
            // Scrolling is deferred until after layout, because the new text size is not known
            // until the hierarchy is relaid.
            Gdx.app.postRunnable(ScrollToBottomRunnable(scrollPane))
        }
    }
}
