/*
 * Only passes the style on to the VisUI Tooltip constructor and adds no behaviour of its own.
 */
package com.jalvera.game.client.ui.widget;

import com.kotcrab.vis.ui.widget.Tooltip;

/**
 * The game's tooltip: a VisUI tooltip built from a given style. Content is added to it like a
 * table, and it shows while the pointer rests on the target set with setTarget.
 */
public class PBOTooltip extends Tooltip {

    public PBOTooltip(TooltipStyle style) {
        super(style);
    }
}
