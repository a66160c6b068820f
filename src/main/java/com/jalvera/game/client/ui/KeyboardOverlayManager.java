/*
 * Mirrors the text of whichever VisTextField has keyboard focus in a label placed just above the
 * on-screen keyboard, on mobile only. A stage-level focus listener starts the mirror when a text
 * field gains focus and stops it when that same field loses focus. While mirroring is active, a
 * repeating libGDX Timer task polls the field and refreshes the label only when the text differs
 * from the last shown value. setKeyboardHeight is driven from outside this class to move the label
 * above the keyboard or hide it. On non-mobile platforms no UI is built, so the overlay fields
 * stay null and the public methods only record the height or cancel a timer that never started.
 */
package com.jalvera.game.client.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.utils.Timer;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.screens.MainGameScreen;
import com.jalvera.game.client.util.V2UI;

/**
 * Manager for keyboard overlay functionality.
 * Uses temporary timers to check for text changes only when needed.
 */
public class KeyboardOverlayManager {

    private final Stage uiStage;
    private Table keyboardOverlay;
    private Cell<Table> textContainerCell;

    private Label typingMirror;
    private VisTextField currentActiveTextField;
    private Timer.Task textUpdateTask;
    private String lastDisplayedText = "";

    /**
     * Starts at 200, so the label's initial bottom padding in setupOverlay is 210.
     */
    private int keyboardHeight = 200;
    private final int overlayPadding;
    private Table textContainer;

    public KeyboardOverlayManager(Stage uiStage) {
        this.overlayPadding = 10;
        this.uiStage = uiStage;

        boolean isMobile = MainGameScreen.isMobile();
        if (isMobile) {
            setupOverlay();
            setupFocusListener();
        }
    }

    /**
     * The overlay fills the stage, starts hidden and ignores touches, so it never blocks input to
     * the widgets underneath it. The label wraps at 85% of the screen width measured when the
     * overlay is built, and that cell width stays fixed afterwards.
     */
    private void setupOverlay() {
        // Main overlay table
        keyboardOverlay = new Table();
        keyboardOverlay.setFillParent(true);
        keyboardOverlay.setVisible(false);
        keyboardOverlay.setTouchable(Touchable.disabled);

        typingMirror = V2UI.getLabel("", 32, "assets/ui/font/toxigenesis.ttf", Color.WHITE);
        typingMirror.setWrap(true);

        // Text display container
        textContainer = new Table();
        textContainer.setBackground(UIUtils.getNinePatch("tooltip_green"));
        textContainer.pad(15);

        float containerWidth = Gdx.graphics.getWidth() * 0.85f;
        textContainer.add(typingMirror)
            .width(containerWidth)
            .left()
            .row();

        // The container sits at the bottom of the overlay, and its bottom padding is what lifts it
        // above the keyboard.
        textContainerCell = keyboardOverlay.add(textContainer)
            .expandX()
            .bottom();

        textContainerCell.padBottom(keyboardHeight + 10);

        uiStage.addActor(keyboardOverlay);
        bringOverlayToFront();
    }

    /**
     * Negative heights are clamped to 0. When the keyboard is reported visible, the overlay is
     * shown and repositioned only if a text field is focused; when it is reported hidden, a
     * showing overlay fades out. Focus tracking and the polling timer are left unchanged here.
     */
    public void setKeyboardHeight(int height, boolean isVisible) {
        int newHeight = Math.max(height, 0);
        if (this.keyboardHeight != newHeight) {
        }
        this.keyboardHeight = newHeight;

        if (isVisible && keyboardOverlay != null) {
            // Show overlay only if there's an active text field
            if (currentActiveTextField != null) {
                if (!keyboardOverlay.isVisible()) {
                    showOverlay();
                }
                updateOverlayPosition();
            }
        } else if (!isVisible && keyboardOverlay != null && keyboardOverlay.isVisible()) {
            hideOverlay();
        }
    }

    /**
     * Treats any positive height as an open keyboard: 300 shows the overlay, while 0 or -5 hides
     * it.
     */
    public void setKeyboardHeight(int height) {
        setKeyboardHeight(height, height > 0);
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    /**
     * A zero height falls back to 200 pixels of padding rather than resting the label on the
     * screen edge. Calling invalidateHierarchy and then validate applies the new padding in this
     * frame instead of waiting for the next layout pass.
     */
    private void updateOverlayPosition() {
        if (textContainerCell != null && keyboardOverlay != null) {
            float bottomPadding = keyboardHeight;
            if (keyboardHeight > 0) {
                textContainerCell.padBottom(bottomPadding);
            } else {
                textContainerCell.padBottom(200f);
            }
            keyboardOverlay.invalidateHierarchy();
            keyboardOverlay.validate();
            bringOverlayToFront();
        }
    }

    private void bringOverlayToFront() {
        if (keyboardOverlay != null) {
            keyboardOverlay.toFront();
        }
    }

    /**
     * The listener sits on the stage root, so it receives focus events from any actor on the
     * stage. Only the tracked field losing focus ends mirroring; when any other field loses focus,
     * the event is ignored.
     */
    private void setupFocusListener() {
        uiStage.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                if (focused && isTextField(actor)) {
                    onTextFieldFocused((VisTextField) actor);
                } else if (!focused && actor == currentActiveTextField) {
                    onTextFieldFocusLost();
                }
            }
        });
    }

    private boolean isTextField(Actor actor) {
        return actor instanceof VisTextField;
    }

    private void onTextFieldFocused(VisTextField textField) {
        currentActiveTextField = textField;
        showOverlay();
        updateTypingDisplay(); // Update immediately
        startTextMonitoring(); // Start periodic checking
    }

    private void onTextFieldFocusLost() {
        stopTextMonitoring(); // Stop checking
        currentActiveTextField = null;
        hideOverlay();
    }

    /**
     * Start a timer that checks for text changes every 100ms (10 FPS)
     */
    private void startTextMonitoring() {
        // Cancelling first means that focusing another field while one is already tracked replaces
        // the task instead of running two at once.
        stopTextMonitoring(); // Ensure no duplicate timers

        // Runs at once and then every 0.1 seconds until cancelled, and cancels itself if no field
        // is tracked. libGDX Timer tasks execute on the application thread, so the task can update
        // actors directly.
        textUpdateTask = Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                if (currentActiveTextField != null) {
                    String currentText = currentActiveTextField.getText();
                    if (!currentText.equals(lastDisplayedText)) {
                        updateTypingDisplay();
                    }
                } else {
                    this.cancel();
                }
            }
        }, 0, 0.1f); // Check every 100ms
    }

    /**
     * Stop the text monitoring timer
     */
    private void stopTextMonitoring() {
        if (textUpdateTask != null) {
            textUpdateTask.cancel();
            textUpdateTask = null;
        }
    }

    /**
     * clearActions drops any fade-out still running from hideOverlay, so refocusing quickly does
     * not leave the overlay ending invisible.
     */
    private void showOverlay() {
        keyboardOverlay.setVisible(true);
        keyboardOverlay.clearActions();
        keyboardOverlay.addAction(Actions.fadeIn(0.2f));
        bringOverlayToFront();
    }

    /**
     * The overlay stays visible during the 0.2 second fade and is then hidden by the trailing
     * visible(false) action. Resetting lastDisplayedText makes the next poll or focus redraw the
     * label.
     */
    private void hideOverlay() {
        keyboardOverlay.addAction(Actions.sequence(
            Actions.fadeOut(0.2f),
            Actions.visible(false)
        ));
        lastDisplayedText = ""; // Reset tracking when hiding
    }

    /**
     * Empty text shows the hint in gray; otherwise the text appears in white, with password fields
     * masked one asterisk per character, so "abc" shows as "***". lastDisplayedText stores the raw
     * text, even when it is empty, and the timer compares against that value.
     */
    private void updateTypingDisplay() {
        if (currentActiveTextField == null) {
            typingMirror.setText("");
            return;
        }

        String currentText = currentActiveTextField.getText();
        String hint = getHintForTextField(currentActiveTextField);

        if (currentText.isEmpty()) {
            typingMirror.setText(hint);
            typingMirror.setColor(Color.GRAY);
        } else {
            if (currentActiveTextField.isPasswordMode()) {
                String text = currentActiveTextField.getText();
                StringBuilder textToShow = new StringBuilder();
                for (int i = 0; i < text.length(); i++) {
                    textToShow.append("*");
                }
                typingMirror.setText(textToShow.toString());
            } else {
                typingMirror.setText(currentActiveTextField.getText());
            }
            typingMirror.setColor(Color.WHITE);
        }

        // Track the last displayed text to avoid unnecessary updates
        lastDisplayedText = currentText;
    }

    /**
     * Uses the field's own message text when it is set; a null or empty value falls back to the
     * localized "type_here" string.
     */
    private String getHintForTextField(VisTextField textField) {
        if (textField.getMessageText() != null && !textField.getMessageText().isEmpty()) {
            return textField.getMessageText();
        }
        return LocaleService.COMMON.get("type_here");
    }

    /**
     * Clean up resources when the manager is no longer needed
     */
    public void dispose() {
        // Only cancels the polling task; the overlay actor stays on the stage.
        stopTextMonitoring();
    }
}
