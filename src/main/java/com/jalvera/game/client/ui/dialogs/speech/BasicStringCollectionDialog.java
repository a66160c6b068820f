/*
 * Shows a list of speech pages one at a time in a SpeechWindow and moves through them on the
 * NPC-interact key or a click. The typing listener supplied by the speech tells whether the
 * current page has finished typing. Input while the page is still typing jumps to the end of its
 * text, and input after that moves to the next page. currentSpeechIndex is shared by the
 * constructor and moveToNextDialog. Once the index passes the last page, the window is removed and
 * the map manager is told the NPC interaction is over.
 */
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

public class BasicStringCollectionDialog {
    /**
     * Index of the page now on screen; only moveToNextDialog increments it, and it never goes
     * back.
     */
    private int currentSpeechIndex = 0;
    private final SpeechWindow speechWindow;
    private final KeyBindingService keyBindingService = ClientModule.getInstance(KeyBindingService.class);
    private final SoundManager soundManager = ClientModule.getSoundManager();

    public BasicStringCollectionDialog(
            Speech speech,
            Stage stage,
            MapManager mapManager,
            boolean shouldEndAfterIteration,
            int spriteId,
            long npcId,
            String npcName,
            boolean drawMugshot,
            SpeechEventListener speechEventListener) {
        // Only a null list is rejected; an empty list shows no window.
        if (speech.getSpeeches() == null) {
            throw new IllegalArgumentException("Speech size cannot be null");
        }

        // The first page is read here; an empty list gets an empty text and the window is not shown.
        String firstPage = speech.size() > 0 ? speech.getSpeeches().get(currentSpeechIndex) : "";
        speechWindow = drawMugshot ? SpeechWindow.withTextAndMugshot(firstPage, npcName, spriteId) : SpeechWindow.withJustText(firstPage, npcName);
        // Both input listeners below check this listener's isDone before they advance, so it
        // decides between skipping and moving on.
        PBOTypingListener typingListener = speech.getTypingListener(speechEventListener);
        speechWindow.setTypingListener(typingListener);
        speechWindow.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Only keys bound to NPC_INTERACT act; returning true after an advance marks the
                // key as consumed, while the skip branch falls through and returns false.
                if (keyBindingService.hasKeyCode(KeyBindingService.CommandType.NPC_INTERACT, keycode)
                        && typingListener.isDone()) {
                    soundManager.playDialogMoveSound();
                    moveToNextDialog(speech, shouldEndAfterIteration, mapManager, npcId);
                    return true;
                } else if (keyBindingService.hasKeyCode(KeyBindingService.CommandType.NPC_INTERACT, keycode)
                        && !typingListener.isDone()) {
                    soundManager.playDialogMoveSound();
                    speechWindow.skipLabelToEnd();
                }
                return false;
            }
        });

        speechWindow.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Unlike the key path, a click plays the move sound before the done check, so
                // every click is audible whether it skips or advances.
                soundManager.playDialogMoveSound();
                if (typingListener.isDone()) {
                    moveToNextDialog(speech, shouldEndAfterIteration, mapManager, npcId);
                } else {
                    speechWindow.skipLabelToEnd();
                }
            }
        });
        // With an empty list the window is never shown, the map is not put into dialog mode and
        // npcInteracted is not sent.
        if (speech.size() > 0) {
            mapManager.dialogShown(true);
            mapManager.npcInteracted(npcId);
            stage.addActor(speechWindow.fadeIn());
        }

    }

    /**
     * Moves one page forward. With three pages, the first two calls set the index to 1 and 2 and
     * show those pages, the third reaches 3, equal to size, and closes the window, and any later
     * call returns at the first check.
     */
    private void moveToNextDialog(Speech speech, boolean shouldEndAfterIteration, MapManager mapManager, long npcId) {
        currentSpeechIndex++;

        // The index only grows, so this guard lets the close steps below run at most once, however
        // many calls follow.
        if (currentSpeechIndex > speech.size()) {
            return;
        }

        if (speech.size() == currentSpeechIndex) {
            // When false, the window is still removed and npcInteractionOver is still sent, but
            // the map stays in dialog mode and no closing instant is recorded.
            if (shouldEndAfterIteration) {
                mapManager.dialogShown(false);
                mapManager.setSpeechDialogClosingInstant(Instant.now());
            }
            speechWindow.remove();
            mapManager.npcInteractionOver(npcId);
        } else {
            speechWindow.updateText(speech.getSpeeches().get(currentSpeechIndex));
        }
    }
}
