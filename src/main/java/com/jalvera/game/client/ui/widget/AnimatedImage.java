/*
 * Plays a frame animation inside a VisImage by swapping the region of one TextureRegionDrawable on
 * each act call. Frames come either from cutting one region into a grid or from a given array. A
 * one-shot callback runs the first time the animation counts as finished.
 */
package com.jalvera.game.client.ui.widget;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.kotcrab.vis.ui.widget.VisImage;

public class AnimatedImage extends VisImage {
    private static final Runnable EMPTY = new Runnable() {
        @Override public void run() {}
    };
    private final Animation<TextureRegion> animation;
    private boolean looping = true;
    private float stateTime = 0;
    private Runnable onAnimationOverListener = EMPTY;
    private boolean animationOverFired = false;

    public AnimatedImage(TextureRegion region, int rows, int columns, float frameDuration) {
        // Cell size uses integer division, so a 64x32 region with 1 row and 2 columns gives two
        // 32x32 frames, copied row by row into the flat array.
        final TextureRegion[][] temp = region.split(region.getRegionWidth() / columns, region.getRegionHeight() / rows);
        final TextureRegion[] textures = new TextureRegion[rows * columns];
        int index = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                textures[index++] = temp[i][j];
            }
        }
        animation = new Animation<TextureRegion>(frameDuration, textures);
        // The drawable starts on frame 0 and is the object that act later updates in place, so it
        // must stay a TextureRegionDrawable for the cast there to hold.
        setDrawable(new TextureRegionDrawable(animation.getKeyFrame(0)));
        setScaling(Scaling.stretch);
        setAlign(Align.center);
        setSize(getPrefWidth(), getPrefHeight());
    }

    public AnimatedImage(TextureRegion[] textureRegions, float frameDuration) {
        animation = new Animation<TextureRegion>(frameDuration, textureRegions);
        setDrawable(new TextureRegionDrawable(animation.getKeyFrame(0)));
        setScaling(Scaling.stretch);
        setAlign(Align.center);
        setSize(getPrefWidth(), getPrefHeight());
    }

    public AnimatedImage(TextureRegion region, int rows, int columns) {
        this(region, rows, columns, 0.8f);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isAnimationFinished() {
        return animation.isAnimationFinished(stateTime);
    }

    public void setOnAnimationOverListener(Runnable listener) {
        onAnimationOverListener = listener;
    }

    @Override
    public void act(float delta) {
        stateTime += delta;
        ((TextureRegionDrawable) getDrawable()).setRegion(animation.getKeyFrame(stateTime, looping));
        super.act(delta);
        // The finished check does not take the looping flag, so even a looping image fires once
        // after its first full pass, for example after 1.2 seconds with two 0.6-second frames, and
        // the fired flag stops any repeat.
        if (!animationOverFired && isAnimationFinished()) {
            animationOverFired = true;
            onAnimationOverListener.run();
        }
    }
}
