/*
 * Makes a VisUI scroll pane take mouse-wheel scrolling while hovered, by setting and clearing the
 * stage's scroll focus from one input listener that both constructors attach after calling super.
 */
package com.jalvera.game.client.ui.widget;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.kotcrab.vis.ui.widget.VisScrollPane;

/**
 * A scroll pane that takes the stage's scroll focus while the mouse is over it, so the wheel
 * scrolls it without a click first, and gives the focus back when the mouse leaves it.
 */
public class AutoScrollPane extends VisScrollPane {

    public AutoScrollPane(Actor widget) {
        super(widget);
        addScrollFocusListener();
    }

    public AutoScrollPane(Actor widget, ScrollPane.ScrollPaneStyle style) {
        super(widget, style);
        addScrollFocusListener();
    }

    /**
     * Each constructor calls this once, so every instance carries exactly one focus listener.
     */
    private void addScrollFocusListener() {
        addListener(new InputListener() {
            @Override
            public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                // pointer -1 is the mouse moving without a button down; touches do not move the
                // focus.
                Stage stage = getStage();
                // getStage is null until the pane is added to a stage, so entering before then
                // changes nothing.
                if (pointer == -1 && stage != null) {
                    stage.setScrollFocus(AutoScrollPane.this);
                }
            }

            @Override
            public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                // Moving onto a child of the pane still counts as being over it.
                Stage stage = getStage();
                // Focus is released only if this pane still holds it, so focus that another actor
                // took in the meantime stays where it is. A null toActor means the mouse left to
                // no actor at all, and that also releases it.
                if (pointer == -1 && stage != null && stage.getScrollFocus() == AutoScrollPane.this
                        && (toActor == null || !toActor.isDescendantOf(AutoScrollPane.this))) {
                    stage.setScrollFocus(null);
                }
            }
        });
    }
}
