/*
 * Animation variant that exposes its current frame, a large-texture party-leader flag and settable
 * speed.
 */
package com.jalvera.game.client.entity.player.animation;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public interface PartyLeaderAnimation extends Animation {

    TextureRegion getCurrentFrame();

    boolean isLargeTexturePartyLeader();

    void setSpeed(int speed);

}
