/*
 * Animates a small moving creature by drawing cells of its four-by-four overworld walk sheet
 * through one Sprite at half scale. The constructor splits the sheet and shows the idle pose, then
 * builds the sprite from that frame and picks draw offsets from the sheet height. update chooses
 * the column through getColumnNumber, whose isLeft flag alternates step sides across calls. render
 * copies the chosen frame into the sprite before drawing it.
 */
package com.jalvera.game.client.entity.player.animation;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;

public class MovingClientPokemonAnimation implements ClientNpcAnimation {
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();

    private TextureRegion currentFrame;
    private boolean isLeft;
    private final int spriteNumber;
    private final int speed;
    private final Texture shadow;
    private final Texture walkSheet;
    private final TextureRegion[][] walkFrames;
    private Direction currentDirection;
    private final Sprite currentSprite;
    private final int offSetY;
    private final int offSetX;

    public MovingClientPokemonAnimation(int spriteNumber, Direction facing, int speed) {
        this.spriteNumber = spriteNumber;
        this.speed = speed;
        this.shadow = ASSET_LOADER.get("assets/ui/sprite/shadow.png", Texture.class);
        walkSheet = PokemonUIUtils.getOverWorldWalkSheet(spriteNumber, false);
        // Split the sprite sheet into walk frames
        walkFrames = TextureRegion.split(walkSheet, walkSheet.getWidth() / 4, walkSheet.getHeight() / 4);
        currentDirection = facing;
        setIdleFrame(currentDirection);
        // The sprite needs a non-null frame, so it is created only after setIdleFrame sets
        // currentFrame.
        currentSprite = new Sprite(currentFrame);
        // A Sprite built from a region has its origin at the region's centre and scales about it,
        // so the frame is drawn at half size around the same centre.
        currentSprite.setScale(0.5f);
        // For a 64-pixel frame with X offset 16, the unscaled box spans positionX-16 to
        // positionX+48, and the half-scale quad shrinks to positionX through positionX+32.
        offSetY = isLargeTexturePartyLeader() ? 16 : 8;
        offSetX = isLargeTexturePartyLeader() ? 32 : 16;
    }

    @Override
    public void render(Batch batch, float positionX, float positionY) {
        currentSprite.setRegion(currentFrame);
        currentSprite.setPosition(positionX - offSetX, positionY - offSetY);
        currentSprite.draw(batch);
    }

    @Override
    public void dispose() {
        // Only the walk sheet is disposed, since the shadow belongs to the shared asset loader.
        walkSheet.dispose();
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
    public void update(Direction nextDirection, int animationQueueSize) {
        int num = getColumnNumber(animationQueueSize);
        // The column is computed first, so the step side toggles even when the direction changes
        // and the idle pose is shown.
        if (currentDirection != nextDirection) {
            setIdleFrame(nextDirection);
        } else {
            switch (nextDirection) {
                case DOWN -> currentFrame = walkFrames[0][num];
                case LEFT -> currentFrame = walkFrames[1][num];
                case RIGHT -> currentFrame = walkFrames[2][num];
                case UP -> currentFrame = walkFrames[3][num];
                default -> {
                }
            }
        }
        currentDirection = nextDirection;
    }

    @Override
    public void animateOnStatic(Direction nextDirection, int animationQueueSize) {
        // No idle animation
    }

    @Override
    public void renderShadow(Batch spriteBatch, float animX, float animY) {
        spriteBatch.draw(shadow, animX, animY);
    }

    /**
     * Thresholds are fixed at 8. With isLeft false, sizes 8 and up give column 2, 1 to 7 give
     * column 3, and 0 gives column 1 and sets isLeft. After that, sizes 8 and up give column 0,
     * smaller ones give column 1, and 0 clears isLeft again.
     */
    protected int getColumnNumber(int animationQueueSize) {
        int num;
        if (isLeft) {
            if (animationQueueSize == 0) {
                isLeft = false;
                num = 1;
            } else {
                if (animationQueueSize >= 8) {
                    num = 0;
                } else {
                    num = 1;
                }
            }
        } else {
            if (animationQueueSize == 0) {
                isLeft = true;
                num = 1;
            } else {
                if (animationQueueSize >= 8) {
                    num = 2;
                } else {
                    num = 3;
                }
            }
        }
        return num;
    }

    @Override
    public void setIdleFrame(Direction direction) {
        currentDirection = direction;
        currentFrame = getIdleFrame(direction);
    }

    @Override
    public int getSpeed() {
        return speed;
    }

    @Override
    public TextureRegion getIdleFrame(Direction direction) {
        return AnimationUtils.getIdleFrame(walkFrames, direction);
    }

    @Override
    public void renderOnTop(Batch batch, float x, float y, float yPositionOfOurPlayer) {
        // No render on top for mini pokemon
    }

    @Override
    public int getSpriteNum() {
        return spriteNumber;
    }

    @Override
    public boolean isLargeFrame() {
        return isLargeTexturePartyLeader();
    }

    private boolean isLargeTexturePartyLeader() {
        // Sheets over 300 pixels tall count as large and get the bigger offsets of 32 and 16.
        return walkSheet.getHeight() > 300;
    }
}
