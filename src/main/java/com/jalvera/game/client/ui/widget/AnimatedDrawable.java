/*
 * Wraps a looping Animation as a scene2d drawable whose frame is picked by time summed across draw
 * calls. The constructor sets padding and minimum size from the first frame, and each draw
 * advances the clock and paints the current frame at its own region size.
 */
package com.jalvera.game.client.ui.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;

public class AnimatedDrawable extends BaseDrawable {
    private Animation<TextureRegion> animation;
    private float stateTime;

    public AnimatedDrawable(Animation<TextureRegion> animation) {
        stateTime = 0.0f;
        this.animation = animation;
        TextureRegion keyFrame = animation.getKeyFrame(0);
        // Each padding is half the first frame's integer size, cut down before widening to float,
        // so a 33-pixel-wide frame gets 16 on the left and on the right.
        setLeftWidth(keyFrame.getRegionWidth() / 2);
        setRightWidth(keyFrame.getRegionWidth() / 2);
        setTopHeight(keyFrame.getRegionHeight() / 2);
        setBottomHeight(keyFrame.getRegionHeight() / 2);
        setMinWidth(keyFrame.getRegionWidth());
        setMinHeight(keyFrame.getRegionHeight());
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        stateTime += Gdx.graphics.getDeltaTime();

        batch.draw(animation.getKeyFrame(stateTime, true), x, y, animation.getKeyFrame(stateTime, true).getRegionWidth(), animation.getKeyFrame(stateTime, true).getRegionHeight());
    }
}
