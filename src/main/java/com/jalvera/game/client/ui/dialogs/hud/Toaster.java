/*
 * Lazily created single holder of a ToastManager, bound to the stage given at first creation, that
 * shows a text toast for three seconds.
 */
package com.jalvera.game.client.ui.dialogs.hud;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.kotcrab.vis.ui.util.ToastManager;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.sound.SoundManager;

public class Toaster {
	private final ToastManager toastManager;
	private final SoundManager soundManager;
	private static Toaster instance;
	private static final Object LOCK = new Object();

	private Toaster(final Stage stage) {
		this.toastManager = new ToastManager(stage);
		this.soundManager = ClientModule.getSoundManager();
	}

	public static Toaster getInstance(final Stage stage) {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new Toaster(stage);
			}
		}
		return instance;
	}

	/**
	 * Returns the instance without needing a stage. It throws IllegalStateException if getInstance
	 * has not run yet.
	 */
	public static Toaster getUnsafeInstance() {
		if (instance == null) throw new IllegalStateException("Toaster not yet initialised");
		return instance;
	}

	public Toaster showMessageToast(final String message) {
		toastManager.show(message, 3f);
		// Returns the shared instance so calls can be chained.
		return instance;
	}
}
