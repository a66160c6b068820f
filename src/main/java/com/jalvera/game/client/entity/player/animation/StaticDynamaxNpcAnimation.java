/*
 * Shows one fixed sprite region, fetched through PokemonUIUtils by the showdown id mapped from the
 * sprite number, with no animation. Direction and update calls do nothing. render first draws a
 * faint, vertically flipped copy below the sprite as a shadow, then the sprite itself centred on
 * positionX + 16. renderOnTop redraws the upper 90% of the sprite every time it is called, without
 * the player-position check used by other NPC animations.
 */
package com.jalvera.game.client.entity.player.animation;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.game.client.assets.data.PokemonSpriteCacheKey;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;

public class StaticDynamaxNpcAnimation implements ClientNpcAnimation {

    private final TextureRegion currentFrame;
    private final TextureRegion currentShadowFrame;
    private final int frameWidth;
    private int frameHeight;

    StaticDynamaxNpcAnimation(int spriteNum) {
        String showdownId = PokemonUIUtils.getShowdownId(spriteNum);

        this.currentFrame = PokemonUIUtils.getPokemonTextureRegion(new PokemonSpriteCacheKey(showdownId, false, false, false));
        // The shadow is the same region object, so flipping it flips the main frame too; render
        // must undo each flip before drawing the sprite.
        this.currentShadowFrame = this.currentFrame;
        this.frameWidth = this.currentFrame.getRegionWidth();
        this.frameHeight = this.currentFrame.getRegionHeight();
    }

    @Override
    public void renderShadow(Batch batch, float positionX, float positionY) {
    }

    @Override
    public void render(Batch batch, float positionX, float positionY) {
        // frameHeight is re-read on every render, while frameWidth stays as captured in the
        // constructor.
        this.frameHeight = this.currentFrame.getRegionHeight();
        batch.setColor(0f, 0f, 0f, 0.2f);
        this.currentShadowFrame.flip(false, true);
        // The shadow's top edge meets the sprite's bottom. For a 96-wide region at positionX 100,
        // both draws start at 116 − 48 = 68.
        batch.draw(this.currentShadowFrame, (positionX + 16) - this.currentShadowFrame.getRegionWidth() / 2.0f, positionY - this.frameHeight);
        batch.setColor(Color.WHITE);
        // This second flip restores the shared region's orientation before the upright draw, and
        // keeps it stable across frames.
        this.currentShadowFrame.flip(false, true);
        batch.draw(this.currentFrame, 16 + positionX - this.currentFrame.getRegionWidth() / 2.0f, positionY);
    }

    @Override
    public TextureRegion getIdleFrame(Direction direction) {
        return this.currentFrame;
    }

    @Override
    public void setIdleFrame(Direction direction) {
        // do nothing
    }

    @Override
    public void update(Direction nextDirection, int remainingStepsInBuffer) {
        // do nothing
    }

    @Override
    public void animateOnStatic(Direction nextDirection, int remainingStepsInBuffer) {
        // do nothing
    }

    @Override
    public void renderOnTop(Batch batch, float positionX, float positionY, float yPositionOfOurPlayer) {
        // Uses the same x centring as render so the overlay lines up with the sprite already
        // drawn.
        drawPortionFromBottom(batch, this.currentFrame, 16 + positionX - this.currentFrame.getRegionWidth() / 2.0f, positionY);
    }

    private void drawPortionFromBottom(Batch batch, TextureRegion textureRegion, float x, float y) {
        Texture texture = textureRegion.getTexture();
        // skips the bottom part of the frame and draws the upper 90%
        float destY = y + this.frameHeight * (1f - 0.9f);
        float destWidth = this.frameWidth;
        // For a 100-high frame at y, this covers y+10 to y+100, sampling v from 10% above the
        // region's bottom up to its top.
        float destHeight = this.frameHeight * 0.9f;
        float srcU = textureRegion.getU();
        float srcV2 = textureRegion.getV2();
        float srcU2 = textureRegion.getU2();
        float srcV = textureRegion.getV();

        batch.draw(texture, x, destY, destWidth, destHeight, srcU, srcV2 + (srcV - srcV2) * (1f - 0.9f), srcU2, srcV);
    }

    @Override
    public void dispose() {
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
        return this.currentFrame.getRegionHeight();
    }

    @Override
    public float getWidth() {
        return this.currentFrame.getRegionWidth();
    }

    @Override
    public int getSpeed() {
        return 0;
    }

}
