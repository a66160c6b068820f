/*
 * Contract for a sprite animation that is advanced step by step with the count of moves still
 * queued, drawn at a caller-computed position, and released through dispose.
 */
package com.jalvera.game.client.entity.player.animation;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;

public interface Animation {

    int JUMP_Y_OFFSET = 8;

    void update(
            Direction nextDirection,
            int remainingStepsInBuffer
    );

    void setIdleFrame(Direction facing);

    void render(
            Batch batch,
            float adjustedX,
            float adjustedY
    );

    void dispose();

    void animateOnStatic(
            Direction facing,
            int remainingStepsInBuffer
    );

    boolean isLargeFrame();

    float getWidth();

    float getHeight();

    /**
     * The number of pixels moved per queued step. Player divides 32 by it to size a tile's queue.
     */
    int getSpeed();

}
