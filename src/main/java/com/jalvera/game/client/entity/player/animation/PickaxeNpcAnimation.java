/*
 * Animates an NPC from a 4×4 walk sheet whose rows are down, left, right and up and whose columns
 * are walk phases. The sheet is loaded from internal storage by sprite number, and sprite 76 is
 * used when that file is missing. update picks the column from the remaining step buffer, and a
 * change of direction shows the idle frame first. The frame height fixes the draw offsets, with
 * heights over 64 counted as mount frames and 64 as large frames. renderOnTop redraws the upper
 * half of the frame when the player's y is exactly 32 more.
 */
package com.jalvera.game.client.entity.player.animation;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.UIUtils;

public class PickaxeNpcAnimation implements ClientNpcAnimation {
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();

    private final int frameWidth;
    private final int frameHeight;
    private final int adjustedX;
    private final int adjustedY;
    private final int leftIdleIndex;
    private final String walkSheetName;
    private final TextureRegion[][] walkFrames;

    private Direction currentDirection;
    private TextureRegion currentFrame;
    private boolean isLeft;
    /**
     * Fixed walk speed reported through getSpeed; nothing in this class changes it.
     */
    private final int speed = 4;
    private final int spriteNum;

    PickaxeNpcAnimation(int spriteNum, Direction facing) {
        this.spriteNum = spriteNum;

        // Whichever name is chosen here, the real or the fallback sheet, is both loaded and later
        // released by dispose, so the cache reference counts stay paired.
        this.walkSheetName = getWalkSheetName(spriteNum);

        final Texture walkSheet = UIUtils.loadAndCacheDirectInternalTexture(walkSheetName);

        this.walkFrames = createWalkFrames(walkSheet);
        this.currentDirection = facing;
        // Frame sizes must be set before the offset and idle-index lines below, because those read
        // frameHeight and would see 0 if assigned earlier.
        this.frameWidth = walkSheet.getWidth() / 4;
        this.frameHeight = walkSheet.getHeight() / 4;
        this.adjustedX = getXDelta();
        this.adjustedY = getYDelta();
        // Large and mount sheets use column 1 as the idle pose for every direction; smaller sheets
        // use column 0.
        this.leftIdleIndex = isLargeFrame() ? 1 : 0;
        setIdleFrame(this.currentDirection);
    }

    private static TextureRegion[][] createWalkFrames(Texture walkSheet) {
        return TextureRegion.split(walkSheet, walkSheet.getWidth() / 4, walkSheet.getHeight() / 4);
    }

    private static String getWalkSheetName(int spriteNum) {
        if (UIUtils.isInternalFilePresent("assets/ui/sprite/npc/" + spriteNum + ".png")) {
            return "assets/ui/sprite/npc/" + spriteNum + ".png";
        } else {
            return "assets/ui/sprite/npc/76.png";
        }
    }

    @Override
    public void render(Batch batch, float positionX, float positionY) {
        batch.draw(this.currentFrame, positionX - adjustedX, positionY - adjustedY);
    }

    @Override
    public TextureRegion getIdleFrame(Direction direction) {
        // Row order is down, left, right, up; any other direction value reaches the throw below.
        switch (direction) {
            case DOWN:
                return this.walkFrames[0][this.leftIdleIndex];
            case LEFT:
                return this.walkFrames[1][this.leftIdleIndex];
            case RIGHT:
                return this.walkFrames[2][this.leftIdleIndex];
            case UP:
                return this.walkFrames[3][this.leftIdleIndex];
        }
        throw new IllegalArgumentException("Could not find icon with direction " + direction);
    }

    @Override
    public void setIdleFrame(Direction direction) {
        this.currentDirection = direction;
        this.currentFrame = getIdleFrame(direction);
    }

    @Override
    public void update(Direction nextDirection, int remainingStepsInBuffer) {
        final int num = getColumnNumber(remainingStepsInBuffer);

        // A change of direction shows only the idle frame for the new direction; walk frames start
        // on the next call that keeps the same direction.
        if (this.currentDirection != nextDirection) {
            setIdleFrame(nextDirection);
        } else {
            // A direction outside the four cases leaves currentFrame unchanged, though it would
            // already have thrown in setIdleFrame if it differed from the last direction.
            switch (nextDirection) {
                case DOWN:
                    this.currentFrame = this.walkFrames[0][num];
                    break;
                case LEFT:
                    this.currentFrame = this.walkFrames[1][num];
                    break;
                case RIGHT:
                    this.currentFrame = this.walkFrames[2][num];
                    break;
                case UP:
                    this.currentFrame = this.walkFrames[3][num];
                    break;
            }
        }
        this.currentDirection = nextDirection;
    }

    public void setCurrentFrame(int row, int column) {
        this.currentFrame = this.walkFrames[row][column];
    }

    @Override
    public void animateOnStatic(Direction nextDirection, int remainingStepsInBuffer) {
        update(nextDirection, remainingStepsInBuffer);
    }

    @Override
    public void renderShadow(Batch batch, float positionX, float positionY) {
        // not needed
    }

    @Override
    public void renderOnTop(Batch batch, float positionX, float positionY, float yPositionOfOurPlayer) {
        // Exact float equality: the overlay draws only when the player's y is exactly 32 more than
        // this NPC's y, with no tolerance.
        if (yPositionOfOurPlayer == positionY + 32) {
            drawPortionFromBottom(batch, this.currentFrame, positionX - adjustedX, positionY - adjustedY);
        }
    }

    private void drawPortionFromBottom(Batch batch, TextureRegion textureRegion, float x, float y) {
        Texture texture = textureRegion.getTexture();
        // Draws the top half of the source region into the top half of the destination. For a
        // 64-high frame at y, it covers y+32 to y+64, using v from the region's midpoint up to its
        // top edge.
        float destY = y + this.frameHeight * 0.5f;
        float destWidth = this.frameWidth;
        float destHeight = this.frameHeight * 0.5f;
        float srcU = textureRegion.getU();
        float srcV2 = textureRegion.getV2();
        float srcU2 = textureRegion.getU2();
        float srcV = textureRegion.getV();

        batch.draw(texture, x, destY, destWidth, destHeight, srcU, srcV2 + (srcV - srcV2) * 0.5f, srcU2, srcV);
    }

    @Override
    public void dispose() {
        UIUtils.disposeCachedTextureUsingReferenceCounter(this.walkSheetName);
    }

    @Override
    public int getSpriteNum() {
        return spriteNum;
    }

    /**
     * Maps a larger remaining buffer to an earlier walk phase, for example 30 → column 0, 20 → 1,
     * 10 → 2, and 5 or any negative value → 3.
     */
    private int getColumnNumber(int remainingStepsInBuffer) {
        if (remainingStepsInBuffer >= 24) {
            return 0;
        }
        if (remainingStepsInBuffer >= 16) {
            return 1;
        }
        if (remainingStepsInBuffer >= 8) {
            return 2;
        }
        return 3;
    }

    /**
     * Left shift applied in render and renderOnTop: 32 for mount frames, 16 for 64-high frames, 8
     * otherwise, so wider sprites stay centred on the same tile.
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
        // Only mount frames are pulled down, by 16; other sheets draw at the given y.
        if (isMountFrame()) {
            return 16;
        }
        return 0;
    }

    private boolean isMountFrame() {
        return this.frameHeight > 64;
    }

    @Override
    public boolean isLargeFrame() {
        // True for mount frames too, so a 96-high sheet counts as both mount and large and uses
        // idle column 1.
        return isMountFrame() || this.frameHeight == 64;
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
        return this.speed;
    }

}
