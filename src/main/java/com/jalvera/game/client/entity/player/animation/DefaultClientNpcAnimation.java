/*
 * Animates an NPC or Pokémon from a walk sheet cut into a 4-by-4 grid, one row per direction. The
 * frame height decides the layout: above 64 pixels is a mount frame, exactly 64 is large, and
 * anything smaller is small. update picks a column from the number of steps still queued,
 * alternating the leading foot from tile to tile. render draws that frame shifted by offsets
 * derived from the frame size. The sheet comes from a reference-counted cache keyed by its path
 * and is released in dispose.
 */
package com.jalvera.game.client.entity.player.animation;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.UIUtils;

public class DefaultClientNpcAnimation implements ClientNpcAnimation {

    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();

    /**
     * With speed 2 this is 8, half of the 16 steps Player queues per tile. getColumnNumber shows a
     * foot-ahead frame while at least this many steps remain.
     */
    private final int halfOfMaxQueueSize;
    private final Texture shadow;
    private final String walkSheetName;
    private final TextureRegion[][] walkFrames;
    private final int frameWidth;
    private final int frameHeight;
    /**
     * Pixel offsets subtracted from the caller's position in render and renderOnTop. Mount frames
     * get 32 across and 16 down (32 for sprite 362), large frames 16 across, and small frames 8
     * across.
     */
    private final int adjustedX;
    private final int adjustedY;
    private final int spriteNum;
    private final int speed;
    private TextureRegion currentFrame;
    private Direction currentDirection;
    /**
     * Which foot leads the current tile. It flips each time a step reports an empty queue.
     */
    private boolean isLeft;
    /**
     * Small sheets use columns 0 and 2 for idle and 1 and 3 for foot ahead. Large and mount sheets
     * share idle column 1 and use 0 and 2 for foot ahead.
     */
    private final int leftIdleIndex;
    private final int rightIdleIndex;
    private final int leftFootAheadIndex;
    private final int rightFootAheadIndex;

    DefaultClientNpcAnimation(final int spriteNum, final Direction facing, final int speed) {
        this.spriteNum = spriteNum;
        this.halfOfMaxQueueSize = 16 / speed;
        this.speed = speed;
        this.shadow = ASSET_LOADER.get("assets/ui/sprite/shadow.png", Texture.class);
        this.walkSheetName = getWalkSheetName(spriteNum);
        final Texture walkSheet = UIUtils.loadAndCacheDirectInternalTexture(walkSheetName);
        this.walkFrames = createWalkFrames(walkSheet);
        this.currentDirection = facing;
        // frameHeight must be set before the offsets and column indices, because getXDelta,
        // getYDelta and isLargeFrame all read it. Calling them earlier would see 0 and treat every
        // sheet as small.
        this.frameWidth = walkSheet.getWidth() / AnimationUtils.FRAME_COLS;
        this.frameHeight = walkSheet.getHeight() / AnimationUtils.FRAME_ROWS;
        this.adjustedX = getXDelta();
        this.adjustedY = getYDelta();
        this.leftIdleIndex = isLargeFrame() ? 1 : 0;
        this.rightIdleIndex = isLargeFrame() ? 1 : 2;
        this.leftFootAheadIndex = !isLargeFrame() ? 1 : 0;
        this.rightFootAheadIndex = !isLargeFrame() ? 3 : 2;
        setIdleFrame(currentDirection);
    }

    private static TextureRegion[][] createWalkFrames(final Texture walkSheet) {
        return TextureRegion.split(walkSheet, walkSheet.getWidth() / AnimationUtils.FRAME_COLS, walkSheet.getHeight() / AnimationUtils.FRAME_ROWS);
    }

    private static String getWalkSheetName(final int spriteNum) {
        // Falls back to sprite 76's sheet when the numbered file is missing. walkSheetName records
        // the path actually loaded, which dispose uses to release that cache entry.
        if (UIUtils.isInternalFilePresent("assets/ui/sprite/npc/" + spriteNum + ".png")) {
            return "assets/ui/sprite/npc/" + spriteNum + ".png";
        } else {
            return "assets/ui/sprite/npc/76.png";
        }
    }

    @Override
    public void render(final Batch batch, final float adjustedX, final float adjustedY) {
        // For example, a mount frame for sprite 362 is drawn 32 pixels left of and 32 pixels below
        // the given position.
        batch.draw(currentFrame, adjustedX - this.adjustedX, adjustedY - this.adjustedY);
    }

    @Override
    public TextureRegion getIdleFrame(final Direction direction) {
        // Every direction uses the left idle column, so a small sheet shows column 0 and a large
        // one column 1.
        switch (direction) {
            case DOWN:
                return walkFrames[0][leftIdleIndex];
            case LEFT:
                return walkFrames[1][leftIdleIndex];
            case RIGHT:
                return walkFrames[2][leftIdleIndex];
            case UP:
                return walkFrames[3][leftIdleIndex];
            default:
                throw new IllegalArgumentException("Could not find icon with direction " + direction);
        }
    }

    @Override
    public void setIdleFrame(Direction direction) {
        currentDirection = direction;
        currentFrame = getIdleFrame(direction);
    }

    @Override
    public void update(final Direction nextDirection, int remainingStepsInBuffer) {
        // The column is computed even for a turn, so a turn with nothing else queued still flips
        // the leading foot.
        final int num = getColumnNumber(remainingStepsInBuffer);
        // A change of direction shows the new direction's idle frame instead of a walking frame.
        if (currentDirection != nextDirection) {
            setIdleFrame(nextDirection);
        } else {
            switch (nextDirection) {
                case DOWN:
                    currentFrame = walkFrames[0][num];
                    break;
                case LEFT:
                    currentFrame = walkFrames[1][num];
                    break;
                case RIGHT:
                    currentFrame = walkFrames[2][num];
                    break;
                case UP:
                    currentFrame = walkFrames[3][num];
                    break;
                default:
                    break;
            }
        }
        currentDirection = nextDirection;
    }

    @Override
    public void animateOnStatic(final Direction nextDirection, final int remainingStepsInBuffer) {
        // Treats the caller's countdown as a queue size, so it produces the same frames as walking
        // a tile. With speed 2, values 8 and above show a foot ahead, and 0 flips the foot.
        update(nextDirection, remainingStepsInBuffer);
    }

    @Override
    public void renderShadow(Batch batch, float adjustedX, float adjustedY) {
        if (spriteNum != 162 && spriteNum != 187 && spriteNum != 192 && spriteNum != 452) {
            // The shadow is drawn at the given position without the frame offsets that render
            // applies.
            batch.draw(shadow, adjustedX, adjustedY);
        }
    }

    @Override
    public void renderOnTop(Batch batch, float adjustedX, float adjustedY, float yPositionOfOurPlayer) {
        // Redraws only when the local player's y is exactly 32 above the given y. Any other
        // distance, even a fraction of a pixel, draws nothing.
        if (yPositionOfOurPlayer == 32 + adjustedY) {
            drawPortionFromBottom(batch, currentFrame, adjustedX - this.adjustedX, adjustedY - this.adjustedY);
        }
    }

    // Draws only the upper half of the frame, in its usual place.
    private void drawPortionFromBottom(Batch batch, TextureRegion textureRegion, float x, float y) {
        final Texture texture = textureRegion.getTexture();
        // For example, a 64-pixel frame gives a quad 32 pixels high starting 32 above y, matching
        // where the top half sits in a full draw.
        final float itemY = y + (frameHeight * 0.5f);
        final float itemWidth = frameWidth;
        final float itemHeight = frameHeight * 0.5f;
        final float u = textureRegion.getU();
        final float v2 = textureRegion.getV2();
        final float u2 = textureRegion.getU2();
        final float v = textureRegion.getV();
        // v is the region's top and v2 its bottom, so v2 plus half their difference is the
        // vertical middle. The quad's bottom edge samples that middle and its top edge samples v,
        // so only the top half is shown, unstretched.
        final float adjustedV2 = (v - v2) * 0.5f;
        batch.draw(texture, x, itemY, itemWidth, itemHeight, u, v2 + adjustedV2, u2, v);
    }

    @Override
    public void dispose() {
        // Releases this animation's hold on the walk sheet by its path. The shadow texture is not
        // released here.
        UIUtils.disposeCachedTextureUsingReferenceCounter(walkSheetName);
    }

    @Override
    public int getSpriteNum() {
        return spriteNum;
    }

    /**
     * Trace with speed 2 (threshold 8), starting on the right foot: remaining counts 15 down to 8
     * give rightFootAheadIndex, 7 to 1 give rightIdleIndex, and 0 gives rightIdleIndex and
     * switches to the left foot for the next tile.
     */
    private int getColumnNumber(int queueSize) {
        final int num;
        if (isLeft) {
            if (queueSize == 0) {
                isLeft = false;
                num = leftIdleIndex;
            } else if (queueSize >= halfOfMaxQueueSize) {
                num = leftFootAheadIndex;
            } else {
                num = leftIdleIndex;
            }
        } else {
            if (queueSize == 0) {
                isLeft = true;
                num = rightIdleIndex;
            } else if (queueSize >= halfOfMaxQueueSize) {
                num = rightFootAheadIndex;
            } else {
                num = rightIdleIndex;
            }
        }
        return num;
    }

    private int getXDelta() {
        if (isMountFrame()) {
            return 32;
        } else if (isLargeFrame()) {
            return 16;
        } else {
            return 8;
        }
    }

    private int getYDelta() {
        if (isMountFrame()) {
            if (spriteNum == 362) {
                return 32;
            } else {
                return 16;
            }
        } else {
            return 0;
        }
    }

    private boolean isMountFrame() {
        return frameHeight > 64;
    }

    @Override
    public boolean isLargeFrame() {
        // Also true for mount frames, so they share the large-frame column indices.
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
