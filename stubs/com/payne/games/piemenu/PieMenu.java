/*
 * Stands in for com.payne.games.piemenu.PieMenu of the pie-menu widget library (not served by
 * any registry). A scene2d WidgetGroup that lays its children out on a circle around its centre,
 * one slice each, in the order they were added, clockwise from the top. Drawn with the style's
 * Drawable and the given white pixel, without ShapeDrawer.
 */
package com.payne.games.piemenu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.SnapshotArray;

public class PieMenu extends WidgetGroup {
    private static final float START_DEGREES = 90f;

    private final TextureRegion whitePixel;
    private final PieMenuStyle style;
    private final float radius;
    private final float innerRadiusPercent;

    /**
     * @param whitePixel a white region the slice separators are drawn with
     * @param radius outer radius of the pie, in pixels
     * @param innerRadiusPercent inner (empty) radius as a part of radius, from 0 to 1
     */
    public PieMenu(TextureRegion whitePixel, PieMenuStyle style, float radius, float innerRadiusPercent) {
        this.whitePixel = whitePixel;
        this.style = style;
        this.radius = radius;
        this.innerRadiusPercent = innerRadiusPercent;
        setTransform(false);
        setSize(getPrefWidth(), getPrefHeight());
    }

    @Override
    public float getPrefWidth() {
        return radius * 2;
    }

    @Override
    public float getPrefHeight() {
        return radius * 2;
    }

    /**
     * Each child is centred in its slice, halfway between the inner and the outer radius.
     */
    @Override
    public void layout() {
        SnapshotArray<Actor> children = getChildren();
        if (children.size == 0) {
            return;
        }
        float sliceDegrees = 360f / children.size;
        float childRadius = (radius * innerRadiusPercent + radius) / 2;
        for (int i = 0; i < children.size; i++) {
            Actor child = children.get(i);
            if (child instanceof Layout) {
                child.setSize(((Layout) child).getPrefWidth(), ((Layout) child).getPrefHeight());
            }
            float degrees = START_DEGREES - i * sliceDegrees;
            child.setPosition(getWidth() / 2 + childRadius * MathUtils.cosDeg(degrees),
                    getHeight() / 2 + childRadius * MathUtils.sinDeg(degrees), Align.center);
            if (child instanceof Layout) {
                ((Layout) child).validate();
            }
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        validate();
        if (isTransform()) {
            applyTransform(batch, computeTransform());
            drawPie(batch, parentAlpha, 0, 0);
            drawChildren(batch, parentAlpha);
            resetTransform(batch);
        } else {
            drawPie(batch, parentAlpha, getX(), getY());
            drawChildren(batch, parentAlpha);
        }
    }

    private void drawPie(Batch batch, float parentAlpha, float x, float y) {
        Color color = getColor();
        if (style.background != null) {
            batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
            style.background.draw(batch, x, y, getWidth(), getHeight());
        }
        int slices = getChildren().size;
        if (slices < 2 || style.separatorColor == null || style.separatorWidth <= 0 || whitePixel == null) {
            return;
        }
        Color separator = style.separatorColor;
        batch.setColor(separator.r * color.r, separator.g * color.g, separator.b * color.b,
                separator.a * color.a * parentAlpha);
        float innerRadius = radius * innerRadiusPercent;
        float sliceDegrees = 360f / slices;
        for (int i = 0; i < slices; i++) {
            // Separators lie halfway between two neighbouring children.
            float degrees = START_DEGREES - (i + 0.5f) * sliceDegrees;
            float startX = x + getWidth() / 2 + innerRadius * MathUtils.cosDeg(degrees);
            float startY = y + getHeight() / 2 + innerRadius * MathUtils.sinDeg(degrees);
            batch.draw(whitePixel, startX, startY - style.separatorWidth / 2, 0, style.separatorWidth / 2,
                    radius - innerRadius, style.separatorWidth, 1, 1, degrees);
        }
    }

    /**
     * Only the disc of the pie takes touches; the corners of its square bounds do not.
     */
    @Override
    public Actor hit(float x, float y, boolean touchable) {
        if (touchable && getTouchable() == Touchable.disabled) {
            return null;
        }
        if (!isVisible()) {
            return null;
        }
        float dx = x - getWidth() / 2;
        float dy = y - getHeight() / 2;
        if (dx * dx + dy * dy > radius * radius) {
            return null;
        }
        Actor child = super.hit(x, y, touchable);
        return child != null ? child : this;
    }

    /**
     * Puts the centre of the pie under the mouse pointer; the menu must already be on a stage.
     */
    public void centerOnMouse() {
        Vector2 pointer = getStage().screenToStageCoordinates(new Vector2(Gdx.input.getX(), Gdx.input.getY()));
        if (getParent() != null) {
            getParent().stageToLocalCoordinates(pointer);
        }
        setPosition(pointer.x, pointer.y, Align.center);
    }

    /**
     * Everything is optional; the default style draws only the children.
     */
    public static class PieMenuStyle {
        /** Drawn over the whole square of the pie, behind the children. */
        public Drawable background;
        /** Colour of the lines between slices, from the inner to the outer radius. */
        public Color separatorColor;
        public float separatorWidth;

        public PieMenuStyle() {
        }
    }
}
