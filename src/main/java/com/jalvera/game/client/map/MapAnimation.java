/*
 * Draws one map animation at a fixed position and tracks whether it rests open or closed. setUp
 * must run before animateTo, draw or dispose, because it creates the animation and sets the type
 * they read. animateTo and setStaticTo choose the target state, and draw then plays keyframes over
 * time or shows that state's idle frame.
 */
package com.jalvera.game.client.map;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.Objects;

/**
 * Map animation such as an opening or closing door.
 */
class MapAnimation {
    private Animation<TextureRegion> animation; // Must declare frame type (TextureRegion)
    AnimationState state;
    private float stateTime;
    private int closeFrameIndex;
    private int x;
    private int y;
    private boolean animating = false;
    private int currentIdleIndex;
    private final int animationId;
    private MapAnimationType type;

    /**
     * equals and hashCode use this id alone, so two instances with the same id are equal whatever
     * their type or position.
     */
    MapAnimation(int animationId) {
        this.animationId = animationId;
    }

    void setUp(MapAnimationType type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
        state = AnimationState.CLOSE;
        animation = type.createNewAnimation();
        closeFrameIndex = type.closeFrameIndex;
        currentIdleIndex = closeFrameIndex;
    }

    public void animateTo(AnimationState newState) {
        state = newState;
        // Opening plays the frames backward so that it ends on frame 0, which matches the open
        // idle index set below. Closing plays them forward.
        animation.setPlayMode(state == AnimationState.OPEN ? Animation.PlayMode.REVERSED : Animation.PlayMode.NORMAL);
        stateTime = 0f;
        animating = true;
        currentIdleIndex = state == AnimationState.OPEN ? 0 : closeFrameIndex;
    }

    @Override public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof MapAnimation)) { return false; }
        MapAnimation that = (MapAnimation) o;
        return animationId == that.animationId;
    }

    @Override public int hashCode() {
        return Objects.hash(animationId);
    }

    public void draw(Batch batch) {
        float offsetX = type.getOffsetX();
        float offsetY = type.getOffsetY();

        if (animating) {
            // stateTime accumulates the frame delta. Once the animation reports finished, later
            // draws fall through to the idle frame.
            stateTime += Gdx.graphics.getDeltaTime();
            batch.draw(animation.getKeyFrame(stateTime), x - offsetX, y + offsetY);
            if (animation.isAnimationFinished(stateTime)) {
                animating = false;
            }
        } else {
            try {
                batch.draw(animation.getKeyFrames()[currentIdleIndex], x - offsetX, y + offsetY);
            } catch (Exception e) {
                e.printStackTrace();
                // The animation may have fewer frames than the idle index expects; the error is only logged.
            }
        }
    }

    /**
     * Jumps to the target pose without playing: animateTo sets the idle index, then clearing
     * animating makes draw skip playback.
     */
    public void setStaticTo(AnimationState state) {
        animateTo(state);
        animating = false;
    }

    enum AnimationState { OPEN, CLOSE }

    public MapAnimationType getType() {
        return type;
    }

	public void dispose() {
		this.type.dispose();
	}
}
