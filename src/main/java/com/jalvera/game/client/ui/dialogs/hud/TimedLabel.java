/*
 * Floating text label tied to a world position. The constructor starts a rise-and-fade animation,
 * and each update projects the stored world coordinates to screen space to place the container.
 */
package com.jalvera.game.client.ui.dialogs.hud;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.trainer.InformationLabel;

public class TimedLabel extends InformationLabel {
	private float x;
	private float y;
	private final Vector3 projection = new Vector3();

	private TimedLabel(final String text, final Label.LabelStyle labelStyle) {
		super(text, labelStyle);
		// The label rises 24 units over 1.2 s while fading over 2.4 s. The parallel action ends
		// after 2.4 s, and once it leaves the container's action list, isRemoved returns true.
		getContainer().addAction(Actions.parallel(Actions.moveBy(0, 24, 1.2f), Actions.fadeOut(2.4f)));
	}

	public TimedLabel(final String text) {
		this(text, UIUtils.getLabelStyle("assets/ui/font/monospace.ttf", Color.WHITE));
	}

	public void updatePositions(final Camera camera) {
		//Translate world position to screen coordinates
		projection.set(x, y, 0);
		camera.project(projection);
		container.setPosition(projection.x, projection.y);
	}

	public void setX(final float x) {
		this.x = x;
	}

	public void setY(final float y) {
		this.y = y;
	}

	public boolean isRemoved() {
		return getContainer().getActions().size == 0;
	}
}
