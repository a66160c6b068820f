/*
 * Extends the VisUI image button so that each constructor registers a listener that plays the
 * click sound on every change event.
 */
package com.jalvera.game.client.ui.widget;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.sound.SoundManager;

public class SoundImageButton extends VisImageButton {
    /**
     * Looked up once, when the class first initializes, and shared by every button, so the client
     * module has to be able to supply it before the first button is built.
     */
    private static final SoundManager SOUND_MANAGER = ClientModule.getInstance(SoundManager.class);

    public SoundImageButton(Drawable imageUp) {
        super(imageUp);
        addSoundListener();
    }

    public SoundImageButton(Drawable imageUp, String tooltipText) {
        super(imageUp, tooltipText);
        addSoundListener();
    }

    public SoundImageButton(Drawable imageUp, Drawable imageDown) {
        super(imageUp, imageDown);
        addSoundListener();
    }

    public SoundImageButton(Drawable imageUp, Drawable imageDown, Drawable imageChecked) {
        super(imageUp, imageDown, imageChecked);
        addSoundListener();
    }

    public SoundImageButton(String styleName) {
        super(styleName);
        addSoundListener();
    }

    public SoundImageButton(VisImageButtonStyle style) {
        super(style);
        addSoundListener();
    }

    private void addSoundListener() {
        // A ChangeListener ties the sound to the button's change events rather than to raw touch
        // input.
        addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                SOUND_MANAGER.playClickSound();
            }
        });
    }
}
