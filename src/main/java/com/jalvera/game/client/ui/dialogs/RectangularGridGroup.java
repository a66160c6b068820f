/*
 * Lays children out in a VisUI grid of equal-size cells with fixed spacing; the group itself
 * ignores touches, but its children still receive them.
 */
package com.jalvera.game.client.ui.dialogs;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.kotcrab.vis.ui.layout.GridGroup;

public class RectangularGridGroup extends GridGroup {

    public RectangularGridGroup(final int width, final int height, final int spacing) {
        setItemWidth(width);
        setItemHeight(height);
        setSpacing(spacing);
        setTouchable(Touchable.childrenOnly);
    }

}
