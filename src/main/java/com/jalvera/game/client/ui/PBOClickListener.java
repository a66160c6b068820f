/*
 * Lets a UI element run a no-argument clicked callback when a scene2d ChangeEvent reaches it; any
 * other event is ignored, and handle returns false either way.
 */
package com.jalvera.game.client.ui;

import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

public interface PBOClickListener extends EventListener {
    public void clicked();

    @Override
    default public boolean handle(Event event) {
        if (!(event instanceof ChangeListener.ChangeEvent))
            return false;
        clicked();
        return false;
    }
}
