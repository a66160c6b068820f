/*
 * Shows an NPC's speech one line at a time, then swaps to an OptionDialog of choices whose text is
 * the speech's last line. The constructor marks the map as showing a dialog and builds the option
 * window up front. When there is more than one line, key and click listeners on the speech window
 * call moveToNextDialog, which moves the shared currentIndex forward. Choices are reported through
 * the given SelectOptionDialogListener, and unlockPlayerAfterOptionClicked is passed straight to
 * OptionDialog.
 */
package com.jalvera.game.client.ui.dialogs.speech;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.sound.SoundManager;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService;
import com.jalvera.game.client.ui.widget.SpeechWindow;

public class SelectOptionCreatingAfterSpeechDialog {

    /**
     * Static, so every instance shares one lookup of the shared message bundle.
     */
    private static final LocaleService SHARED_MESSAGE = LocaleService.of("shared_messages");

    private int currentIndex = 0;
    private SpeechWindow speechWindow;
    private final KeyBindingService keyBindingService = ClientModule.getInstance(KeyBindingService.class);
    private final SoundManager soundManager = ClientModule.getSoundManager();
    private final VisWindow selectOptionDialog;

    public SelectOptionCreatingAfterSpeechDialog(Speech speech,
                                                 MapManager mapManager,
                                                 Stage stage,
                                                 int baseSpriteId,
                                                 String npcName,
                                                 boolean unlockPlayerAfterOptionClicked,
                                                 Array<OptionDialog.OptionDialogOptionItem> optionDialogItemsArray,
                                                 SelectOptionDialogListener listener) {
        mapManager.dialogShown(true);

        // The title comes from the "question_string" message. The last speech line becomes the
        // question text, so it never appears in the speech window.
        this.selectOptionDialog = new OptionDialog(
                SHARED_MESSAGE.get("question_string"),
                speech.getSpeeches().get(speech.size() - 1),
                unlockPlayerAfterOptionClicked,
                optionDialogItemsArray,
                listener
        );

        this.selectOptionDialog.centerWindow();
        this.selectOptionDialog.pack();

        // A one-line speech skips the speech window and shows the options straight away.
        if (speech.size() > 1) {
            speechWindow = SpeechWindow.withTextAndMugshot(speech.getSpeeches().get(currentIndex), npcName, baseSpriteId);
            final PBOTypingListener typingListener = speech.getTypingListener();
            speechWindow.setTypingListener(typingListener);

            speechWindow.addListener(new InputListener() {
                @Override
                public boolean keyDown(InputEvent event, int keycode) {
                    // The key advances only once typing is done; pressing it mid-line does
                    // nothing, and false lets the event pass on.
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
                    // Clicking mid-line finishes the typing instead of advancing, so two clicks
                    // are needed to get past an unfinished line.
                    if (typingListener.isDone()) {
                        moveToNextDialog(speechWindow, stage, speech);
                    } else {
                        speechWindow.skipLabelToEnd();
                    }
                }
            });

            stage.addActor(speechWindow.fadeIn());
        } else {
            stage.addActor(this.selectOptionDialog.fadeIn());
        }

    }

    /**
     * For size 3, the calls show line 1 and then hit index 2, which equals size - 1 and swaps to
     * the options. Later calls return early.
     */
    private void moveToNextDialog(final SpeechWindow dialog, final Stage stage, final Speech speech) {
        currentIndex++;
        // This is the same bound as currentIndex >= size. It turns any call after the swap into a
        // no-op.
        if (currentIndex > speech.size() - 1) {
            return;
        }
        if (currentIndex == speech.size() - 1) {
            // The speech window is removed before the options fade in, so the two are never on the
            // stage together.
            dialog.remove();
            stage.addActor(selectOptionDialog.fadeIn());
        } else {
            dialog.updateText(speech.getSpeeches().get(currentIndex));
            // The move sound plays only when the text changes, not on the swap to the options.
            soundManager.playDialogMoveSound();
        }
    }

}
