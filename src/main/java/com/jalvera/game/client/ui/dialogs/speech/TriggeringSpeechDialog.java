package com.jalvera.game.client.ui.dialogs.speech;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.sound.SoundManager;
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService;
import com.jalvera.game.client.ui.widget.SpeechWindow;

import org.joda.time.Instant;

/**
 * Shows a Speech one line at a time. Input first finishes the typing animation, then moves to the
 * next line.
 */
public class TriggeringSpeechDialog {

	private int currentDialogIndex = 0;
	private final KeyBindingService keyBindingService = ClientModule.getInstance(KeyBindingService.class);
	private final SoundManager soundManager = ClientModule.getSoundManager();
	private final SpeechWindow window;

	public TriggeringSpeechDialog(final int spriteId, final String npcName, final Speech speech, final Stage stage,
			final MapManager mapManager, final boolean shouldEndAfterIteration, final Runnable onSpeechCompleteTask,
			final NpcSpeechEventListener eventListener) {
		// Only the list is checked for null. An empty list gets an empty line, is not shown and is
		// handled by the size check further down.
		if (speech.getSpeeches() == null) {
			throw new IllegalArgumentException("Speech size cannot be null");
		}

		// Marks a dialog as open on the map; it is cleared only when the last line is passed (at once
		// for an empty list) and shouldEndAfterIteration is true.
		mapManager.dialogShown(true);
		window = SpeechWindow.withTextAndMugshot(
				speech.getSpeeches().isEmpty() ? "" : speech.getSpeeches().get(currentDialogIndex), npcName, spriteId);
		final PBOTypingListener typingListener = speech.getTypingListener(eventListener);
		window.setTypingListener(typingListener);

		window.addListener(new InputListener() {
			@Override
			public boolean keyDown(final InputEvent event, final int keycode) {
				// Only the interact key is consumed, and only when it moves on to the next line.
				// Skipping the typing returns false, so the event keeps propagating.
				if (keyBindingService.hasKeyCode(KeyBindingService.CommandType.NPC_INTERACT, keycode)
						&& typingListener.isDone()) {
					soundManager.playDialogMoveSound();
					updateToNextSpeech(speech, shouldEndAfterIteration, mapManager, onSpeechCompleteTask, window);
					return true;
				} else if (keyBindingService.hasKeyCode(KeyBindingService.CommandType.NPC_INTERACT, keycode)
						&& !typingListener.isDone()) {
					soundManager.playDialogMoveSound();
					window.skipLabelToEnd();
				}
				return false;
			}
		});
		window.addListener(new ClickListener() {

			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				soundManager.playDialogMoveSound();
				if (typingListener.isDone()) {
					updateToNextSpeech(speech, shouldEndAfterIteration, mapManager, onSpeechCompleteTask, window);
				} else {
					window.skipLabelToEnd();
				}
			}
		});

		if (speech.size() == 0) {
			// Nothing to show: the dialog ends at once, as it does past the last line.
			if (shouldEndAfterIteration) {
				mapManager.dialogShown(false);
				mapManager.setSpeechDialogClosingInstant(Instant.now());
			}
			// Trigger the dialog complete task.
			onSpeechCompleteTask.run();
		} else {
			stage.addActor(window.fadeIn());
		}
	}

	private void updateToNextSpeech(final Speech speech, final boolean shouldEndAfterIteration,
			final MapManager mapManager, final Runnable onSpeechCompleteTask, final SpeechWindow dialog) {
		// The index runs past the last line once. Further input after the window is removed is
		// ignored by the size check.
		currentDialogIndex++;
		if (currentDialogIndex > speech.size()) {
			return;
		}
		// Past the last line the window is always removed. The map is released and the completion
		// task run only when shouldEndAfterIteration is set, so the caller handles both otherwise.
		if (speech.size() == currentDialogIndex) {
			if (shouldEndAfterIteration) {
				mapManager.dialogShown(false);
				mapManager.setSpeechDialogClosingInstant(Instant.now());
				onSpeechCompleteTask.run();
			}
			dialog.remove();
		} else {
			dialog.updateText(speech.getSpeeches().get(currentDialogIndex));
		}
	}
}
