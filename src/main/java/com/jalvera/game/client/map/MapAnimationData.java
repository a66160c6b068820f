package com.jalvera.game.client.map;

import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.sound.SoundManager;

/**
 * Pairs a map animation with the state it should be animated or set to, playing the door sound
 * when the animation type asks for it.
 */
class MapAnimationData {

	/**
	 * The state the door should end up in, despite the field's name.
	 */
	private final MapAnimation.AnimationState animationType;
	private final MapAnimation animatingDoor;
	private final SoundManager soundManager;

	MapAnimationData(MapAnimation.AnimationState animationType, MapAnimation animatingDoor) {
		this.animationType = animationType;
		this.animatingDoor = animatingDoor;
		// The sound manager comes from ClientModule's static accessor rather than being injected.
		soundManager = ClientModule.getSoundManager();
	}

	public void animate() {
		// Does nothing when the door is already in the target state, so the sound does not play
		// again.
		if (animatingDoor.state != animationType) {
			animatingDoor.animateTo(animationType);
			if (animationType == MapAnimation.AnimationState.OPEN) {
				if (animatingDoor.getType().isPlaySound()) {
					soundManager.playDoorOpenMusic();
				}
			} else {
				if (animatingDoor.getType().isPlaySound()) {
					soundManager.playDoorCloseMusic();
				}
			}
		}
	}

	/**
	 * Sets the final frame without sound and regardless of the current state.
	 */
	public void setStatic() {
		animatingDoor.setStaticTo(animationType);
	}

	public void dispose() {
		animatingDoor.dispose();
	}
}
