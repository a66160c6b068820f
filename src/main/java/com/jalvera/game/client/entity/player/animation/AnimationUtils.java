/*
 * Describes the 4-by-4 grid of a walk sheet and picks the idle frame for a direction from it.
 */
package com.jalvera.game.client.entity.player.animation;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;

public class AnimationUtils {

    public static final int FRAME_COLS = 4;

    public static final int FRAME_ROWS = 4;

    private AnimationUtils() {
    }

    /**
     * Rows run DOWN, LEFT, RIGHT, UP from 0 to 3, and the idle pose is column 1 for each of them.
     * Any other direction throws.
     */
    public static TextureRegion getIdleFrame(final TextureRegion[][] walkFrames, final Direction direction) {
        switch (direction) {
            case DOWN:
                return walkFrames[0][1];
            case LEFT:
                return walkFrames[1][1];
            case RIGHT:
                return walkFrames[2][1];
            case UP:
                return walkFrames[3][1];
            default:
                throw new IllegalArgumentException("Could not find icon with direction " + direction);
        }
    }
}
