/*
 * Keeps a queue of floating labels on a shared stage and repositions each one against the camera
 * on every update. Labels whose animation has ended are dropped. Labels are created either centred
 * over a given position or above the player's sprite.
 */
package com.jalvera.game.client.ui.dialogs.hud;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Queue;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.ui.dialogs.UIUtils;

public class TimedLabelManager {
	private static TimedLabelManager instance;
	private static final Object LOCK = new Object();

	private final Queue<TimedLabel> timedLabels = new Queue<>();
	private final Stage stage;
	private final OrthographicCamera camera;

	private TimedLabelManager(final Stage stage, final OrthographicCamera camera) {
		this.stage = stage;
		this.camera = camera;
	}

	/**
	 * Only the first call creates the instance, so any stage and camera passed on later calls are
	 * ignored.
	 */
	public static TimedLabelManager getInstance(final Stage stage, final OrthographicCamera camera) {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new TimedLabelManager(stage, camera);
			}
		}
		return instance;
	}

	private void addTimedLabel(final TimedLabel timedLabel) {
		timedLabels.addLast(timedLabel);
	}

	/**
	 * Places every queued label from its world coordinates first, then clears out the finished
	 * ones.
	 */
	public void updateTimeLabels() {
		for (final TimedLabel timedLabel : timedLabels) {
			timedLabel.updatePositions(camera);
		}

		//Remove labels whose actions have finished
		for (final TimedLabel timedLabel : timedLabels) {
			if (timedLabel.isRemoved()) {
				// Drops the label from the queue and takes its container actor off the stage.
				timedLabel.getContainer().remove();
				timedLabels.removeValue(timedLabel, true);
			}
		}
	}

	public TimedLabel createAndAddTimedLabel(final String message, final float xPos, final float yPos) {
		final TimedLabel timedLabel = new TimedLabel(message);

		final VisTable container = timedLabel.getContainer();

		//Shift the label left so it appears centered over the given position
		int xPosToSubstract = UIUtils.getPositionOffsetToSubtractForDialogToAppearOnCenterOverPlayer(camera, container);

		// The centring offset applies to the world x only; y is used exactly as given.
		timedLabel.setX(xPos - xPosToSubstract);
		timedLabel.setY(yPos);

		stage.addActor(container);
		addTimedLabel(timedLabel);
		return timedLabel;
	}

	public TimedLabel createAndAddTimedLabel(final String message, final OurPlayer ourPlayer) {
		// Anchors the label 8 units below the top of the player's animation. For example, a player
		// at y 100 with an animation 32 high gives y 124.
		return createAndAddTimedLabel(message, ourPlayer.getPosition().x, ourPlayer.getPosition().y + ourPlayer.getAnimation().getHeight() - 8f);
	}
}
