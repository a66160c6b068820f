/*
 * A chat tab button that shows a channel name in upper case, centred and cut off with an ellipsis
 * at a fixed width. Its text colour follows the accessibility mode.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.accessibility.AccessibilityShaderManager;
import com.jalvera.game.client.ui.widget.SoundImageButton;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.V2UI;

import java.util.Locale;

class ChatTabButton extends SoundImageButton {

    /**
     * One label style shared by every tab button. Its colour is chosen from the accessibility mode
     * when the class first loads, so ClientModule and the font must be ready by then.
     */
    private static final Label.LabelStyle DEFAULT_STYLE;
    static {
        DEFAULT_STYLE = new Label.LabelStyle();
        DEFAULT_STYLE.font = FontManager.getFont("assets/ui/font/Rubik-Bold.ttf", 12);
        DEFAULT_STYLE.fontColor = ClientModule.getInstance(AccessibilityShaderManager.class).getCurrentMode() == AccessibilityShaderManager.AccessibilityMode.HIGH_CONTRAST
                ? Color.BLACK
                : V2UI.INSTANCE.getOFF_WHITE();
    }


    ChatTabButton(final String label, final VisImageButton.VisImageButtonStyle style) {
        super(style);
        // Locale.ENGLISH keeps the upper-casing independent of the device's default locale.
        final VisLabel textLabel = new VisLabel(label.toUpperCase(Locale.ENGLISH), DEFAULT_STYLE);
        textLabel.setEllipsis(true);
        textLabel.setAlignment(Align.center);
        // The label cell is 56 wide, and longer names are shortened with an ellipsis.
        add(textLabel).width(56);
    }

    /**
     * Changes the shared static style, so it recolours the labels of all tab buttons, not only
     * this one.
     */
    public void accessibilityChanged(AccessibilityShaderManager.AccessibilityMode accessibilityMode) {
        DEFAULT_STYLE.fontColor = accessibilityMode == AccessibilityShaderManager.AccessibilityMode.HIGH_CONTRAST
                ? Color.BLACK
                : V2UI.INSTANCE.getOFF_WHITE();
    }
}
