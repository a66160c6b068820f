/*
 * Draws part of a texture region as a fan of triangles around the centre of the drawn area,
 * cutting an angle away like a clock hand for radial progress. draw walks the rectangle's boundary
 * clockwise from twelve o'clock, collecting the start point, each corner passed and the end point
 * into boundary. It then sends one triangle for each pair of neighbouring points to the batch,
 * with texture coordinates taken from each point's place in the area. Both arrays are reused on
 * every draw.
 */
package com.jalvera.game.client.ui.widget;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;

/**
 * Draws a texture region as a ring or pie that is partly cut away, for circular progress bars.
 * The drawn part starts at twelve o'clock and runs clockwise; the angle set is the part left out,
 * so 0 draws the whole region, 90 leaves out the last quarter, and 360 wraps round to 0.
 */
public class RadialSprite extends BaseDrawable {

    private static final int FLOATS_PER_VERTEX = 5;
    /**
     * A batch vertex here is x, y, packed colour, u and v, and a quad is four of them, so a quad
     * takes 20 floats.
     */
    private static final int FLOATS_PER_QUAD = 4 * FLOATS_PER_VERTEX;

    private final TextureRegion region;
    /** At most 5 triangles: the start, the 4 corners and the end split the sweep. */
    private final float[] vertices = new float[5 * FLOATS_PER_QUAD];
    /**
     * Up to 6 points, with x and y interleaved: the start, at most 4 corners and the end.
     */
    private final float[] boundary = new float[12];
    /**
     * Any float is accepted; draw reduces it modulo 360.
     */
    private float angle;
    private float originX;
    private float originY;

    public RadialSprite(TextureRegion region) {
        this.region = region;
        setMinWidth(region.getRegionWidth());
        setMinHeight(region.getRegionHeight());
    }

    /**
     * Degrees left undrawn, measured clockwise back from twelve o'clock.
     */
    public void setAngle(float angle) {
        this.angle = angle;
    }

    /**
     * Kept like a Sprite's origin; the cut is always centred on the area the sprite is drawn in.
     */
    public void setOrigin(float originX, float originY) {
        this.originX = originX;
        this.originY = originY;
    }

    public Texture getTexture() {
        return region.getTexture();
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        // Java's % keeps the sign, so -90 stays -90 here and becomes 270 below, leaving out three
        // quarters.
        float leftOut = angle % 360f;
        if (leftOut < 0) {
            leftOut += 360f;
        }
        // Every whole multiple of 360, 0 included, takes the plain region draw with no triangles.
        if (leftOut == 0f) {
            batch.draw(region, x, y, width, height);
            return;
        }
        // From here on sweep is above 0 and below 360; an angle of 90 gives a sweep of 270.
        float sweep = 360f - leftOut;

        // Corners of the rectangle, as clockwise angles from twelve o'clock seen from the centre.
        float cornerAngle = MathUtils.atan2(width, height) * MathUtils.radiansToDegrees;
        // A square gives cornerAngle 45 and corners at 45, 135, 225 and 315; an area 200 wide and
        // 100 high gives about 63.4, 116.6, 243.4 and 296.6.
        float[] corners = {cornerAngle, 180f - cornerAngle, 180f + cornerAngle, 360f - cornerAngle};

        int points = 0;
        points = addBoundaryPoint(points, 0f, x, y, width, height);
        for (float corner : corners) {
            // Only corners strictly inside the sweep are added: a sweep of 270 on a square gives
            // points at 0, 45, 135, 225 and 270, which make 4 triangles.
            if (corner < sweep) {
                points = addBoundaryPoint(points, corner, x, y, width, height);
            }
        }
        // The end point is always added, so there are at least 2 points and at least one triangle.
        points = addBoundaryPoint(points, sweep, x, y, width, height);

        float centerX = x + width / 2f;
        float centerY = y + height / 2f;
        float color = batch.getPackedColor();
        int offset = 0;
        // points - 1 triangles of 20 floats each; 6 points at most make 100 floats, which is the
        // length of vertices.
        for (int i = 0; i < points - 1; i++) {
            float ax = boundary[i * 2], ay = boundary[i * 2 + 1];
            float bx = boundary[i * 2 + 2], by = boundary[i * 2 + 3];
            // Each triangle goes in as a quad whose last two corners coincide.
            offset = putVertex(offset, centerX, centerY, color, x, y, width, height);
            offset = putVertex(offset, ax, ay, color, x, y, width, height);
            offset = putVertex(offset, bx, by, color, x, y, width, height);
            offset = putVertex(offset, bx, by, color, x, y, width, height);
        }
        // Drawn with the region's whole texture; each vertex's u and v already point inside the
        // region.
        batch.draw(region.getTexture(), vertices, 0, offset);
    }

    private int addBoundaryPoint(int index, float clockwiseDegrees, float x, float y, float width, float height) {
        float radians = clockwiseDegrees * MathUtils.degreesToRadians;
        // Clockwise from twelve o'clock, so sin gives x and cos gives y: 90 degrees is (1, 0),
        // pointing right.
        float dx = MathUtils.sin(radians);
        float dy = MathUtils.cos(radians);
        // Walk from the centre along the direction until the nearer edge of the rectangle.
        float toSide = Math.abs(dx) < 1e-6f ? Float.MAX_VALUE : (width / 2f) / Math.abs(dx);
        float toTopOrBottom = Math.abs(dy) < 1e-6f ? Float.MAX_VALUE : (height / 2f) / Math.abs(dy);
        // A zero component never reaches that pair of edges, so its MAX_VALUE loses the min. At 0
        // degrees on a 100 by 50 area the distance is 25, which is the top centre.
        float distance = Math.min(toSide, toTopOrBottom);
        boundary[index * 2] = x + width / 2f + dx * distance;
        boundary[index * 2 + 1] = y + height / 2f + dy * distance;
        return index + 1;
    }

    private int putVertex(int offset, float px, float py, float color, float x, float y, float width, float height) {
        // A zero width or height maps every point to the region's left or bottom edge instead of
        // dividing by zero.
        float fractionX = width == 0 ? 0 : (px - x) / width;
        float fractionY = height == 0 ? 0 : (py - y) / height;
        vertices[offset] = px;
        vertices[offset + 1] = py;
        vertices[offset + 2] = color;
        vertices[offset + 3] = region.getU() + fractionX * (region.getU2() - region.getU());
        // v grows downwards in the texture, so the bottom of the area takes v2.
        vertices[offset + 4] = region.getV2() + fractionY * (region.getV() - region.getV2());
        return offset + FLOATS_PER_VERTEX;
    }
}
