/*
 * Animates a party leader from a four-by-four walk sheet, with one row per facing direction and
 * one column per step pose. The constructor splits the sheet and shows the idle pose for the
 * starting direction. After that, update, updateWithTiles, animateOnStatic and setIdleFrame only
 * choose which cell is currentFrame. render draws a shadow and then that cell. currentDirection
 * and currentRowIndex are kept in step so that later calls pick a column within the right row.
 */
package com.jalvera.game.client.entity.player.animation;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;

public class DefaultPartyLeaderAnimation implements PartyLeaderAnimation {
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();

    private int currentRowIndex;
    private Direction currentDirection;
    private TextureRegion currentFrame;
    private final Texture walkSheet;
    private final TextureRegion[][] walkFrames;
    private int speed;
    /**
     * The shadow texture comes from the shared asset loader, so dispose leaves it alone and
     * releases only the walk sheet.
     */
    private final Texture shadow = ASSET_LOADER.get("assets/ui/sprite/shadow.png", Texture.class);

    DefaultPartyLeaderAnimation(int pokdexNumber, boolean shiny, Direction facing) {
        walkSheet = PokemonUIUtils.getOverWorldWalkSheet(pokdexNumber, shiny);
        // Split the sprite sheet into walk frames
        walkFrames = TextureRegion.split(walkSheet, walkSheet.getWidth() / 4, walkSheet.getHeight() / 4);
        currentDirection = facing;
        currentRowIndex = getRowIndexForDirection(facing);
        setIdleFrame(currentDirection);
        this.speed = 2;
    }

    @Override
    public void render(Batch batch, float positionX, float positionY) {
        // The shadow is drawn first so the frame covers it, and it sits 17 units right of the
        // frame's origin.
        renderShadow(batch, positionX, positionY);
        batch.draw(currentFrame, positionX, positionY);
    }

    @Override
    public void dispose() {
        walkSheet.dispose();
    }

    private void renderShadow(Batch batch, float positionX, float positionY) {
        batch.draw(shadow, 17.0f + positionX, positionY);
    }

    @Override
    public float getHeight() {
        return currentFrame.getRegionHeight();
    }

    @Override
    public float getWidth() {
        return currentFrame.getRegionWidth();
    }


    /**
     * Maps a direction to its row in walkFrames: down 0, left 1, right 2, up 3; any other value
     * falls back to the down row.
     */
    private static int getRowIndexForDirection(Direction direction) {
        return switch (direction) {
            case DOWN -> 0;
            case LEFT -> 1;
            case RIGHT -> 2;
            case UP -> 3;
            default -> 0;  // DEFAULT VALUE
        };
    }

    @Override
    public void update(Direction nextDirection, int remainingStepsInBuffer) {
        // The frame changes only when the direction does, and then to the new direction's idle
        // pose; while the direction stays the same the current frame is kept.
        if (currentDirection != nextDirection) {
            setIdleFrame(nextDirection);
        }
        currentDirection = nextDirection;
    }

    public void updateWithTiles(Direction nextDirection, int frameIndex, boolean isMoving) {
        if (currentDirection != nextDirection) {
            currentDirection = nextDirection;
            currentRowIndex = getRowIndexForDirection(nextDirection);
        }
        // When standing, column 1 is the still pose; when moving, frameIndex picks the column
        // directly, so the caller must keep it within 0 to 3.
        if (!isMoving) {
            currentFrame = walkFrames[currentRowIndex][1];
        } else {
            currentFrame = walkFrames[currentRowIndex][frameIndex];
        }
    }


    @Override
    public void animateOnStatic(Direction nextDirection, int frameIndex) {
        if (currentDirection != nextDirection) {
            currentDirection = nextDirection;
            currentRowIndex = getRowIndexForDirection(nextDirection);
        }
        // frameIndex wraps over the four columns, so a running counter such as 6 selects column 2.
        currentFrame = walkFrames[currentRowIndex][frameIndex % 4];
    }

    @Override
    public void setIdleFrame(Direction direction) {
        currentDirection = direction;
        currentRowIndex = getRowIndexForDirection(direction);
        currentFrame = AnimationUtils.getIdleFrame(walkFrames, direction);
    }

    @Override
    public int getSpeed() {
        return speed;
    }

    @Override
    public boolean isLargeFrame() {
        return isLargeTexturePartyLeader();
    }

    @Override
    public TextureRegion getCurrentFrame() {
        return currentFrame;
    }


    /**
     * A sheet taller than 300 pixels counts as large: four 64-pixel rows make 256 and do not,
     * while four 128-pixel rows make 512 and do.
     */
    @Override
    public boolean isLargeTexturePartyLeader() {
        return walkSheet.getHeight() > 300;
    }

    @Override
    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
