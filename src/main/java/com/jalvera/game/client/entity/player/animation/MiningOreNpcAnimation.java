/*
 * Animates an NPC from a four-by-four walk sheet chosen by sprite number, stepping through walk
 * poses as a queue of remaining movement counts down. The constructor loads the sheet through a
 * reference-counted cache and derives the frame size, draw offsets and column indices from the
 * frame height, then shows the idle pose. update picks a column with getColumnNumber, which
 * alternates between left and right step columns through the isLeft flag. render, renderShadow and
 * renderOnTop then draw the chosen frame.
 */
package com.jalvera.game.client.entity.player.animation;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.UIUtils;

public class MiningOreNpcAnimation implements ClientNpcAnimation {
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();

    private TextureRegion currentFrame;
    private boolean isLeft;
    private final int speed = 4;
    private final int spriteNum;
    private final int halfOfMaxQueueSize;
    private final Texture shadow;
    private final String walkSheetName;
    private final TextureRegion[][] walkFrames;
    private Direction currentDirection;
    private final int frameWidth;
    private final int frameHeight;
    private final int adjustedX;
    private final int adjustedY;
    private final int leftIdleIndex;
    private final int rightIdleIndex;
    private final int leftFootAheadIndex;
    private final int rightFootAheadIndex;

    MiningOreNpcAnimation(int spriteNum, Direction facing) {
        this.spriteNum = spriteNum;
        // With speed 4 this is 16 / 4 = 4: queue sizes of 4 or more show a foot-ahead pose, and
        // smaller sizes show an idle pose.
        halfOfMaxQueueSize = 16 / speed;
        this.shadow = ASSET_LOADER.get("assets/ui/sprite/shadow.png", Texture.class);
        walkSheetName = getWalkSheetName(spriteNum);
        // The sheet comes from a cache keyed by its path, and dispose releases it by that same
        // name rather than disposing the texture.
        Texture walkSheet = UIUtils.loadAndCacheDirectInternalTexture(walkSheetName);
        // Split the sprite sheet into walk frames
        walkFrames = createWalkFrames(walkSheet);
        currentDirection = facing;
        // frameWidth and frameHeight must be set before the lines below, since getXDelta,
        // getYDelta and isLargeFrame all read frameHeight.
        frameWidth = walkSheet.getWidth() / 4;
        frameHeight = walkSheet.getHeight() / 4;
        adjustedX = getXDelta();
        adjustedY = getYDelta();
        // Large sheets use the middle column for both idle poses and columns 0 and 2 for steps;
        // smaller sheets use idle columns 0 and 2 and step columns 1 and 3.
        leftIdleIndex = isLargeFrame() ? 1 : 0;
        rightIdleIndex = isLargeFrame() ? 1 : 2;
        leftFootAheadIndex = isLargeFrame() ? 0 : 1;
        rightFootAheadIndex = isLargeFrame() ? 2 : 3;
        setIdleFrame(currentDirection);
    }

    private static TextureRegion[][] createWalkFrames(Texture walkSheet) {
        return TextureRegion.split(walkSheet, walkSheet.getWidth() / 4, walkSheet.getHeight() / 4);
    }

    private static String getWalkSheetName(int spriteNum) {
        if (UIUtils.isInternalFilePresent("assets/ui/sprite/npc/" + spriteNum + ".png")) {
            return "assets/ui/sprite/npc/" + spriteNum + ".png";
        }
        // Sprites without their own sheet fall back to sheet 76.
        return "assets/ui/sprite/npc/" + 76 + ".png";
    }

    @Override
    public void render(Batch batch, float positionX, float positionY) {
        batch.draw(currentFrame, positionX - adjustedX, positionY - adjustedY);
    }

    @Override
    public TextureRegion getIdleFrame(Direction direction) {
        // The idle frame always comes from the left idle column, and directions other than the
        // four named ones throw.
        return switch (direction) {
            case DOWN -> walkFrames[0][leftIdleIndex];
            case LEFT -> walkFrames[1][leftIdleIndex];
            case RIGHT -> walkFrames[2][leftIdleIndex];
            case UP -> walkFrames[3][leftIdleIndex];
            default -> throw new IllegalArgumentException("Could not find icon with direction " + direction);
        };
    }

    @Override
    public void setIdleFrame(Direction direction) {
        currentDirection = direction;
        currentFrame = getIdleFrame(direction);
    }

    @Override
    public void update(Direction nextDirection, int animationQueueSize) {
        // The column is worked out before the direction check, so the left/right alternation in
        // getColumnNumber advances even on a turn.
        int num = getColumnNumber(animationQueueSize);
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

    /**
     * Row and column must each be within 0 to 3, the bounds of walkFrames.
     */
    public void setCurrentFrame(int row, int column) {
        currentFrame = walkFrames[row][column];
    }

    @Override
    public void animateOnStatic(Direction nextDirection, int animationQueueSize) {
        update(nextDirection, animationQueueSize);
    }

    @Override
    public void renderShadow(Batch spriteBatch, float animX, float animY) {
        if (spriteNum != 162 && spriteNum != 187 && spriteNum != 192) { // No shadow for these sprites
            spriteBatch.draw(shadow, animX, animY);
        }
    }

    @Override
    public void renderOnTop(Batch batch, float x, float y, float yPositionOfOurPlayer) {
        // The upper half is redrawn only when our player's y equals this NPC's y plus 32; any
        // other gap draws nothing.
        if (yPositionOfOurPlayer == 32 + y) {
            drawPortionFromBottom(batch, currentFrame, x - adjustedX, y - adjustedY);
        }
    }

    /**
     * Draws only the top half of the frame at its usual place. With frameHeight 64, the quad
     * starts 32 above y and is 32 tall, and its texture runs from the region's vertical midpoint
     * up to its top.
     */
    private void drawPortionFromBottom(Batch batch, TextureRegion textureRegion, float x, float y) {
        Texture texture = textureRegion.getTexture();
        float newY = y + frameHeight * 0.5f;
        float newHeight = (float) frameHeight * (0.5f);
        // Adjust the texture coordinates to the drawn half
        float u = textureRegion.getU();
        float v2 = textureRegion.getV2();
        float v = textureRegion.getV();
        float newV = v2 + (v - v2) * (0.5f);

        batch.draw(texture, x, newY,
                frameWidth, newHeight,
                u, newV, textureRegion.getU2(), v);
    }

    @Override
    public void dispose() {
        UIUtils.disposeCachedTextureUsingReferenceCounter(walkSheetName);
    }

    @Override
    public int getSpriteNum() {
        return spriteNum;
    }

    /**
     * Queue sizes count down during a step. Starting with isLeft false and small frames, sizes 5
     * to 4 give column 3, sizes 3 to 1 give column 2, and 0 gives column 2 and sets isLeft. The
     * next step then uses columns 1 and 0.
     */
    private int getColumnNumber(int animationQueueSize) {
        int num;
        if (isLeft) {
            if (animationQueueSize == 0) {
                isLeft = false;
                num = leftIdleIndex;
            } else if (animationQueueSize >= halfOfMaxQueueSize) {
                num = leftFootAheadIndex;
            } else {
                num = leftIdleIndex;
            }
        } else {
            if (animationQueueSize == 0) {
                isLeft = true;
                num = rightIdleIndex;
            } else if (animationQueueSize >= halfOfMaxQueueSize) {
                num = rightFootAheadIndex;
            } else {
                num = rightIdleIndex;
            }
        }
        return num;
    }

    /**
     * render subtracts these offsets. Frames taller than 64 move 32 left and 16 down, frames
     * exactly 64 tall move 16 left, and smaller frames move 8 left; a 256-tall sheet gives 64-tall
     * frames and the 16 offset.
     */
    private int getXDelta() {
        if (isMountFrame()) {
            return 32;
        }
        if (isLargeFrame()) {
            return 16;
        }
        return 8;
    }

    private int getYDelta() {
        if (isMountFrame()) {
            return 16;
        }
        return 0;
    }

    private boolean isMountFrame() {
        return frameHeight > 64;
    }

    /**
     * True for frames 64 tall or taller.
     */
    @Override
    public boolean isLargeFrame() {
        return isMountFrame() || frameHeight == 64;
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
        return speed;
    }
}
