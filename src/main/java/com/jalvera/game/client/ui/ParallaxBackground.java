/*
 * Draws one texture as a full-screen background that scrolls sideways in steps. Each draw adds the
 * frame time to a timer, and once the timer passes waitTimeMax the horizontal source offset grows
 * by speed. The texture wraps horizontally, so any offset still shows texture.
 */
package com.jalvera.game.client.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;

public class ParallaxBackground extends Actor {
	float x;
	float y;
	float width;
	float heigth;
	float scaleX;
	float scaleY;
	int srcX;
	int srcY;
	int originX;
	int originY;
	int rotation;
	boolean flipX;
	boolean flipY = false;
	private Texture layer;
	private int scroll;
	private int speed;
	private final int LAYER_SPEED_DIFFERENCE = 2;
	float waitTime = 0;
	private final float waitTimeMax;

	public ParallaxBackground(Texture text, float waitTimeMax, int speedX, boolean flipX) {
		this.waitTimeMax = waitTimeMax;
		this.layer = text;
		// MirroredRepeat on the horizontal axis lets srcX run past the texture width, while
		// ClampToEdge stops the vertical axis from wrapping.
		this.layer.setWrap(Texture.TextureWrap.MirroredRepeat, Texture.TextureWrap.ClampToEdge);
		this.scroll = 0;
		this.speed = speedX;
		this.flipX = true;
		this.srcY = 0;
		this.rotation = 0;
		this.originX = this.originY = 0;
		this.x = this.y = 0;
		// The size is taken from the screen once, at construction, so it does not follow later
		// resizes.
		this.width = (float) Gdx.graphics.getWidth();
		this.heigth = (float) Gdx.graphics.getHeight();
		this.scaleX = this.scaleY = 1;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		waitTime += Gdx.graphics.getDeltaTime();
		batch.setColor(this.getColor().r, this.getColor().g, this.getColor().b, this.getColor().a * parentAlpha);

		// Advance the scroll offset once per elapsed wait interval
		if (waitTime > waitTimeMax) {
			// Resetting to zero rather than subtracting drops the extra time, so with waitTimeMax
			// 0.1 a 0.25 s frame still moves the offset only once.
			waitTime = 0;
			scroll += speed;
		}

		this.srcX = this.scroll;

		batch.draw(layer, this.x, this.y, this.originX, this.originY, this.width, this.heigth, this.scaleX, this.scaleY, this.rotation, this.srcX, this.srcY, layer.getWidth(), layer.getHeight(), this.flipX, this.flipY);
	}
}
