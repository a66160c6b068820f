/*
 * Stands in for com.payne.games.piemenu.AnimatedPieMenu of the pie-menu widget library (not
 * served by any registry). A PieMenu that grows and fades in from its centre when opening, and
 * shrinks and fades out when closing, after which it leaves the stage.
 */
package com.payne.games.piemenu;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;

public class AnimatedPieMenu extends PieMenu {

    public AnimatedPieMenu(TextureRegion whitePixel, PieMenuStyle style, float radius, float innerRadiusPercent) {
        super(whitePixel, style, radius, innerRadiusPercent);
    }

    public void animateOpening(float durationSeconds) {
        clearActions();
        setVisible(true);
        setTouchable(Touchable.enabled);
        setTransform(true);
        setOrigin(Align.center);
        setScale(0f);
        getColor().a = 0f;
        addAction(Actions.sequence(
                Actions.parallel(
                        Actions.scaleTo(1f, 1f, durationSeconds, Interpolation.swingOut),
                        Actions.fadeIn(durationSeconds)),
                // Drawn untransformed again once fully open.
                Actions.run(() -> setTransform(false))));
    }

    /**
     * Safe to call more than once: a closing menu takes no more touches, and a later call starts
     * the closing again from where the menu is.
     */
    public void animateClosing(float durationSeconds) {
        clearActions();
        setTouchable(Touchable.disabled);
        setTransform(true);
        setOrigin(Align.center);
        addAction(Actions.sequence(
                Actions.parallel(
                        Actions.scaleTo(0f, 0f, durationSeconds, Interpolation.swingIn),
                        Actions.fadeOut(durationSeconds)),
                Actions.visible(false),
                Actions.removeActor()));
    }
}
