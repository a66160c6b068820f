/*
 * Reacts to keys typed into the chat text field and sends its text onward. Enter or Return passes
 * trimmed, non-blank text to ChatFieldTextProcessor. On a blank field that holds keyboard focus,
 * it runs the focus-reset callback instead, and either way the field is cleared. Tab on the
 * focused field runs the tab task, and send() takes the Enter path for the field given through
 * setField.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import com.kotcrab.vis.ui.widget.VisTextField;

import org.apache.commons.lang3.StringUtils;

public class ChatFieldInputListener implements VisTextField.TextFieldListener {
    private static final char NEW_LINE = '\n';
    private static final char RETURN = '\r';
    private final ChatFieldTextProcessor chatFieldTextProcessor;
    private final Runnable tabTask;
    private Runnable focusChangeFunction;
    private VisTextField inputField;

    ChatFieldInputListener(ChatFieldTextProcessor chatFieldTextProcessor, Runnable tabTask) {
        this.chatFieldTextProcessor = chatFieldTextProcessor;
        this.tabTask = tabTask;
    }

    @Override
    public void keyTyped(VisTextField field, char key) {
        if (isNewLine(key)) {
            if (hasText(field)) {
                String text = StringUtils.trim(field.getText());
                chatFieldTextProcessor.process(text);
            } else if (field.getStage().getKeyboardFocus() == field) {
                // setFocusResetFunction must have been called first, since the callback is not
                // checked for null.
                focusChangeFunction.run();
            }
            field.clearText();
        } else if (key == '\t' && field.getStage().getKeyboardFocus() == field) {
            tabTask.run();
        }
    }

    /**
     * setField must have been called first; blank text leaves the field as it is.
     */
    public void send() {
        if (hasText(inputField)) {
            String text = StringUtils.trim(inputField.getText());
            chatFieldTextProcessor.process(text);
            inputField.clearText();
        }
    }

    private static boolean hasText(VisTextField field) {
        // Whitespace-only text counts as no text, so it is neither sent nor treated as content.
        return field.getText() != null && !field.getText().isEmpty() && StringUtils.isNotBlank(field.getText());
    }

    private static boolean isNewLine(char key) {
        return key == RETURN || key == NEW_LINE;
    }

    void setFocusResetFunction(Runnable focusChangeFunction) {
        this.focusChangeFunction = focusChangeFunction;
    }

    public void setField(VisTextField inputField) {
        this.inputField = inputField;
    }
}
