/*
 * Shows a tutorial as a modal overlay on the given stage: the constructor locks the map keyboard,
 * adds a dim layer, builds a table of title, sections, an optional checkbox and a confirm button,
 * centres it, fades it in and adds it to the stage. Clicking the button runs the dismiss callback
 * and then close, which fades the overlay out, removes it and releases the keyboard lock. The
 * dialog is live as soon as it is constructed, so setOnDismiss must be called before the user
 * clicks for the callback to run.
 */
package com.jalvera.game.client.ui.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.util.ShadowedLabel
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.toPBOLabel

/**
 * A full-screen tutorial popup.
 * Displays title, body text sections, optional checkbox, and "Got it!" button.
 */
class TutorialDialog(
    title: String,
    sections: List<TutorialSection>,
    stage: Stage,
    checkboxConfig: CheckboxConfig? = null,
    private val mapManager: MapManager
) {

    /**
     * One titled block of text; a section with an empty header gets only its body row, with no
     * subtitle row.
     */
    data class TutorialSection(
        val header: String,
        val body: String
    )

    /**
     * Checkbox settings; onToggle is called with the new checked state each time the box changes.
     */
    data class CheckboxConfig(
        val label: String,
        val initiallyChecked: Boolean,
        val onToggle: (Boolean) -> Unit
    ) {
        // The toggle callback is left out of equality
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CheckboxConfig) return false
            return label == other.label && initiallyChecked == other.initiallyChecked
        }

        /**
         * Uses the same two fields as equals, so two configs that differ only in their callback
         * are equal and have the same hash.
         */
        override fun hashCode(): Int = label.hashCode() * 31 + initiallyChecked.hashCode()
    }

    private val overlayGroup: Group = Group()
    /**
     * Read only inside the button's click handler, so it can be set at any point before the click;
     * while null, clicking just closes.
     */
    private var onDismissCallback: (() -> Unit)? = null

    init {
        // Taken for the dialog's lifetime and released in close.
        mapManager.setKeyboardLock(true)
        // The group covers the whole world area, so the dim image inside it and the centring below
        // share one coordinate space.
        overlayGroup.setSize(stage.viewport.worldWidth, stage.viewport.worldHeight)
        overlayGroup.setPosition(0f, 0f)

        // Full-screen dark overlay
        val dim = Image(TextureRegionDrawable(V2UI.WHITE_PIXEL))
        dim.setSize(stage.viewport.worldWidth, stage.viewport.worldHeight)
        dim.setPosition(0f, 0f)
        dim.color = Color(0f, 0f, 0f, 0.75f)
        overlayGroup.addActor(dim)

        // Content table
        val content = VisTable()

        // Title
        val titleLabel = ShadowedLabel(
            title,
            "assets/ui/font/toxigenesis.ttf",
            48,
            Color(1f, 0.843f, 0f, 1f),
            Color(0f, 0f, 0f, 0.8f),
            3f
        )
        content.add(titleLabel).padBottom(40f).row()

        // Body sections
        sections.forEachIndexed { index, section ->
            // Section header (subtitle)
            if (section.header.isNotEmpty()) {
                val headerLabel = section.header.toPBOLabel("assets/ui/font/Dosis-Bold.ttf", 24, Color(0f, 0.737f, 0.831f, 1f))
                headerLabel.setAlignment(Align.center)
                content.add(headerLabel).padBottom(10f).row()
            }

            val bodyLabel = section.body.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 16, Color.WHITE)
            bodyLabel.setWrap(true)
            bodyLabel.setAlignment(Align.center)
            // The last section gets 36 instead of 48 bottom padding, so the gap before the
            // checkbox or button is a bit tighter.
            content.add(bodyLabel).width(900f).padBottom(if (index == sections.size - 1) 36f else 48f).row()
        }

        // Optional checkbox
        if (checkboxConfig != null) {
            val checkboxTable = VisTable()
            checkboxTable.center()
            val checkbox = CheckBox("", V2UI.checkBoxStyle())
            // Set before the listener is attached, so onToggle is not fired for the initial value.
            checkbox.isChecked = checkboxConfig.initiallyChecked
            val checkLabel = checkboxConfig.label.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 16, Color.WHITE)
            checkLabel.setAlignment(Align.left)
            checkbox.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent?, actor: Actor?) {
                    // Reads the widget's state after the change, so the callback gets the new
                    // value, not the old one.
                    checkboxConfig.onToggle(checkbox.isChecked)
                }
            })
            checkboxTable.add(checkbox).fillX()
            checkboxTable.add().width(12f)
            checkboxTable.add(checkLabel).fillX()
            content.add(checkboxTable).width(800f).center().padBottom(32f).row()
        }

        // "Got it!" button
        val gotItButton = V2UI.RoundTextButtonBuilder().apply {
            text = LocaleService.COMMON.get("tutorial.got_it")
            fontSize = 24
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = Color(0.129f, 0.588f, 0.953f, 1f)
        }.build()
        gotItButton.setSize(280f, 80f)
        gotItButton.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                // The callback runs before the fade-out starts, while the overlay is still on the
                // stage.
                onDismissCallback?.invoke()
                close()
            }
        })
        content.add(gotItButton).size(280f, 80f).row()

        // Position content in center with padding, scaling down to fit small viewports
        content.pad(32f)
        // pack sizes the table to its preferred size; without it the height check below would see
        // zero.
        content.pack()
        val maxHeight = stage.viewport.worldHeight * 0.9f
        
        if (content.height > maxHeight) {
            // Uniform scale-down: with a world height of 720 the limit is 648, so a 810-high table
            // gets scale 0.8.
            content.setScale(maxHeight / content.height)
        }
        
        // Centres on the scaled size, so with scale 0.8 a 1000-wide table in a 1280 world gets x =
        // (1280 - 800) / 2 = 240.
        val centeredX = (stage.viewport.worldWidth - content.width * content.scaleX) / 2f
        val centeredY = (stage.viewport.worldHeight - content.height * content.scaleY) / 2f
        
        content.setPosition(centeredX, centeredY)
        overlayGroup.addActor(content)

        // Fade in animation
        overlayGroup.color.a = 0f
        // Alpha starts at 0 so the fade goes from fully transparent to opaque over 0.4 s.
        overlayGroup.addAction(Actions.fadeIn(0.4f))

        // Added last, so the overlay is drawn above every actor already on the stage.
        stage.addActor(overlayGroup)
    }

    fun close() {
        // The group is removed from the stage only after the 0.3 s fade-out finishes.
        overlayGroup.addAction(
            Actions.sequence(
                Actions.fadeOut(0.3f),
                Actions.run { overlayGroup.remove() }
            )
        )
        // Runs right away, so map keys work again during the fade-out.
        mapManager.setKeyboardLock(false)
    }

    fun setOnDismiss(callback: () -> Unit) {
        // Replaces any callback set earlier.
        onDismissCallback = callback
    }
}
