/*
 * Shows an NPC's speech one line at a time in a SpeechWindow with a mugshot, then replaces it with
 * a window that dialogFunction builds from the last line. The constructor marks the map as showing
 * a dialog and builds that final window first. With more than one line it shows the speech window
 * and attaches key and click listeners. Both listeners call moveToNextDialog, which walks the
 * shared currentIndex until the final window takes over.
 */
package com.jalvera.game.client.ui.dialogs.speech;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.sound.SoundManager;
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService;
import com.jalvera.game.client.ui.widget.SpeechWindow;
import com.jalvera.game.client.util.Function;

public class QuestionAnswerDialog {

    private int currentIndex = 0;
    private SpeechWindow speechWindow;
    private final KeyBindingService keyBindingService = ClientModule.getInstance(KeyBindingService.class);
    private final SoundManager soundManager = ClientModule.getSoundManager();
    private final VisWindow questionAnswerDialog;

    public QuestionAnswerDialog(Speech speech,
                                MapManager mapManager,
                                Stage stage,
                                int baseSpriteId,
                                String npcName,
                                Function<String, VisWindow> dialogFunction) {
        // This is set before any window is built, so the map is flagged even if building the final
        // window throws.
        mapManager.dialogShown(true);

        // The last line is never typed out in the speech window; it becomes the final window's
        // content. Speech needs at least one line, since an empty one looks up index -1 here and
        // throws.
        this.questionAnswerDialog = dialogFunction.apply(speech.getSpeeches().get(speech.size() - 1));
        this.questionAnswerDialog.centerWindow();
        this.questionAnswerDialog.pack();

        // With a single line there is nothing to type out first, so the final window is shown at
        // once and no listeners are attached.
        if (speech.size() > 1) {
            speechWindow = SpeechWindow.withTextAndMugshot(speech.getSpeeches().get(currentIndex), npcName, baseSpriteId);
            final PBOTypingListener typingListener = speech.getTypingListener();
            speechWindow.setTypingListener(typingListener);

            speechWindow.addListener(new InputListener() {
                @Override
                public boolean keyDown(InputEvent event, int keycode) {
                    // The interact key advances only once typing has finished; unlike a click, it
                    // never skips the typing. Returning true marks the key as handled.
                    if (keyBindingService.hasKeyCode(KeyBindingService.CommandType.NPC_INTERACT, keycode) && typingListener.isDone()) {
                        moveToNextDialog(speechWindow, stage, speech);
                        return true;
                    }
                    return false;
                }
            });

            speechWindow.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // A click while text is still typing jumps the label to its end, so a second
                    // click is needed to advance.
                    if (typingListener.isDone()) {
                        moveToNextDialog(speechWindow, stage, speech);
                    } else {
                        speechWindow.skipLabelToEnd();
                    }
                }
            });

            stage.addActor(speechWindow.fadeIn());
        } else {
            stage.addActor(this.questionAnswerDialog.fadeIn());
        }

    }

    /**
     * Advances one line per call. When the index reaches the last line, that line is skipped, and the
     * speech window is swapped for the dialog.
     */
    private void moveToNextDialog(final SpeechWindow dialog, final Stage stage, final Speech speech) {
        currentIndex++;
        // Calls made after the swap land here and change nothing but the index.
        if (currentIndex >= speech.size()) {
            return;
        }
        if (currentIndex == speech.size() - 1) {
            dialog.remove();
            stage.addActor(questionAnswerDialog.fadeIn());
        } else {
            dialog.updateText(speech.getSpeeches().get(currentIndex));
            soundManager.playDialogMoveSound();
        }
    }

}
