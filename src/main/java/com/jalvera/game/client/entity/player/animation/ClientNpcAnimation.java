/*
 * Extends Animation with the extra drawing an NPC needs: a shadow, a partial redraw over the local
 * player, its sprite number and an idle frame per direction.
 */
package com.jalvera.game.client.entity.player.animation;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;

public interface ClientNpcAnimation extends Animation {

    void renderShadow(
            Batch batch,
            float adjustedX,
            float adjustedY
    );

    void renderOnTop(
            Batch batch,
            float adjustedX,
            float adjustedY,
            float yPositionOfOurPlayer
    );

    int getSpriteNum();

    TextureRegion getIdleFrame(Direction direction);

}
