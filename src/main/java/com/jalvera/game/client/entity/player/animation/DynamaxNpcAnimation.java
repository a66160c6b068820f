/*
 * Plays a looping world-boss animation from a numbered texture atlas, and ignores direction and
 * movement input. The constructor loads and sorts the atlas regions, then builds two animations
 * over them with the same frame duration. Each render call advances a shared state time, draws a
 * faint upside-down copy of the current frame as a shadow, then draws the frame itself.
 * renderOnTop redraws most of the frame last chosen by render.
 */
package com.jalvera.game.client.entity.player.animation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.game.client.assets.data.WorldBossFrameData;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;

import java.util.Comparator;

public class DynamaxNpcAnimation implements ClientNpcAnimation {
    private final Animation<TextureRegion> animation;
    private float stateTime = 0;
    private final Animation<TextureRegion> shadowAnimation;
    private TextureRegion currentFrame;
    private TextureRegion currentShadowFrame;
    private TextureAtlas textureAtlas;
    private final int frameWidth;
    private int frameHeight;
    private final int shadowDelta;

    DynamaxNpcAnimation(int spriteNum) {
        WorldBossFrameData frameData = PokemonUIUtils.getWorldBossFrameDataMap(spriteNum);
        shadowDelta = frameData.getShadowDelta();
        Array<AtlasRegion> regions = getRegions(spriteNum);
        // Frame duration is total frames divided by the frame data's width, so 40 and 200 give 0.2
        // seconds per frame. Both animations use this duration and the same regions, so they
        // always show the same region at the same state time.
        animation = new Animation<>((float) frameData.getTotalFrames() / frameData.getWidth(), regions);
        shadowAnimation = new Animation<>((float) frameData.getTotalFrames() / frameData.getWidth(), regions);
        currentFrame = animation.getKeyFrame(stateTime, true);
        currentShadowFrame = shadowAnimation.getKeyFrame(stateTime, true);
        // Width stays the first region's original width and is used by drawPortionFromBottom; the
        // height is refreshed from the current frame on each render.
        frameWidth = regions.get(0).originalWidth;
        frameHeight = regions.get(0).originalHeight;
    }

    @Override
    public void renderShadow(Batch spriteBatch, float animX, float animY) {
        // No shadow to render
    }

    @Override
    public void render(Batch batch, float positionX, float positionY) {
        // Update the animation based on its state
        stateTime += Gdx.graphics.getDeltaTime();
        currentFrame = animation.getKeyFrame(stateTime, true);
        currentShadowFrame = shadowAnimation.getKeyFrame(stateTime, true);
        frameHeight = currentFrame.getRegionHeight(); // Update frame height
        // The shadow is the current frame tinted black at 20% opacity and flipped upside down,
        // placed frameHeight below positionY and raised by shadowDelta.
        batch.setColor(0, 0, 0, 0.2f);
        currentShadowFrame.flip(false, true);
        batch.draw(currentShadowFrame, positionX + 16.0f - currentShadowFrame.getRegionWidth() / 2.0f, positionY - frameHeight + shadowDelta);
        // Reset the color to normal
        batch.setColor(Color.WHITE);
        // flip changes the region itself, and the shadow animation shares its regions with the
        // body, so flipping back keeps the body and later frames upright.
        currentShadowFrame.flip(false, true);
        // Subtracting half the region width centres the frame on a point 16 units right of
        // positionX; a 200-wide frame starts 84 units left of positionX.
        batch.draw(currentFrame, 16.0f + positionX - currentFrame.getRegionWidth() / 2.0f, positionY);
    }

    @Override
    public TextureRegion getIdleFrame(Direction direction) {
        return currentFrame;
    }

    @Override
    public void setIdleFrame(Direction direction) {
        // No direction change needed for dynamax NPC
    }

    @Override
    public void update(Direction nextDirection, int animationQueueSize) {
        // Dynamax NPCs do not respond to directional input
    }

    @Override
    public void animateOnStatic(Direction nextDirection, int animationQueueSize) {
        // No specific animation on static for dynamax NPC
    }

    @Override
    public void renderOnTop(Batch batch, float x, float y, float yPositionOfOurPlayer) {
        drawPortionFromBottom(batch, currentFrame, 16.0f + x - currentFrame.getRegionWidth() / 2.0f, y);
    }

    /**
     * Draws the frame without its lowest tenth, at the position the full frame would have. With
     * frameHeight 200, it starts 20 units above y and is 180 tall.
     */
    private void drawPortionFromBottom(Batch batch, TextureRegion textureRegion, float x, float y) {
        Texture texture = textureRegion.getTexture();
        float portion = 0.9f;  // Share of the frame height that is drawn
        float newY = y + frameHeight * (1 - portion);
        float newHeight = (float) frameHeight * portion;

        // Adjust the texture coordinates to the drawn portion
        float u = textureRegion.getU();
        float v2 = textureRegion.getV2();
        float v = textureRegion.getV();
        // v is the region's top and v2 its bottom, so newV lies one tenth of the way up from the
        // bottom; the quad maps newV to its lower edge and v to its upper edge.
        float newV = v2 + (v - v2) * (1 - portion);

        batch.draw(texture, x, newY,
                frameWidth, newHeight,
                u, newV, textureRegion.getU2(), v);
    }

    @Override
    public void dispose() {
        // The atlas owns the textures behind every region, so disposing it frees the frames of
        // both animations.
        textureAtlas.dispose();
    }

    @Override
    public int getSpriteNum() {
        return 0;
    }

    @Override
    public boolean isLargeFrame() {
        return true;
    }

    @Override
    public float getHeight() {
        return currentFrame.getRegionHeight();
    }

    @Override
    public float getWidth() {
        return currentFrame.getRegionWidth();
    }

    @Override
    public int getSpeed() {
        return 0;
    }

    private Array<AtlasRegion> getRegions(int spriteNum) {
        this.textureAtlas = new TextureAtlas(Gdx.files.internal("assets/worldboss/" + spriteNum + ".atlas"));
        // Sorts regions by their names read as integers, so 10 follows 9 rather than 1, and every
        // name must parse or NumberFormatException is thrown. The textureAtlas field is set just
        // above, and dispose relies on it.
        textureAtlas.getRegions().sort(new Comparator<AtlasRegion>() {
            @Override
            public int compare(AtlasRegion o1, AtlasRegion o2) {
                return Integer.compare(Integer.parseInt(o1.name), Integer.parseInt(o2.name));
            }
        });
        return this.textureAtlas.getRegions();
    }
}
