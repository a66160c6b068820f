/*
 * Lets the tween engine animate an Image's rotation: getValues copies the current rotation into
 * the engine's buffer and setValues applies the tweened value back; any tween type other than
 * ROTATION throws AssertionError.
 */
package com.jalvera.game.client.assets.tween;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class ImageAccessor implements TweenAccessor<Image> {

    public static final int ROTATION = 1;

    @Override
    public int getValues(final Image target, final int tweenType, final float[] returnValues) {
        switch (tweenType) {
            // Returns 1, the number of values written into returnValues.
            case ROTATION: returnValues[0] = target.getRotation(); return 1;
            default: throw new AssertionError();
        }
    }

    @Override
    public void setValues(final Image target, final int tweenType, final float[] newValues) {
        switch (tweenType) {
            case ROTATION: target.setRotation(newValues[0]); break;
            default: throw new AssertionError();
        }
    }
}
