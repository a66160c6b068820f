/*
 * Extends PlayerAnimation with mount state, attaching or leaving a mount by id, and switching
 * lights through a box2dLight RayHandler.
 */
package com.jalvera.game.client.entity.player.animation;

import box2dLight.RayHandler;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;

public interface MountablePlayerAnimation extends PlayerAnimation {

    boolean isOnBicycleMount();

    boolean isRunning();

    void attachMount(int mountId);

    void setOnFoot();

    void turnOnLights(RayHandler rayHandler, Vector2 position, Color color);

    void turnOffLights();
}
