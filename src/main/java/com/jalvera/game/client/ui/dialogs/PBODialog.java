/*
 * Builds a modal text-input window holding a question, one validated field and an OK button.
 * getInputDialog wires together the field, a VisUI FormValidator and the button, then hands them
 * to InputDialog, which only lays them out. Pressing OK removes the window and passes the field's
 * text to the consumer.
 */
package com.jalvera.game.client.ui.dialogs;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.util.form.FormInputValidator;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.game.client.ui.widget.SoundImageButton;
import com.jalvera.game.client.util.Consumer;

public class PBODialog {

    public static VisWindow getInputDialog(
        final String title,
        final String question,
        final String fieldText,
        final String notValidMessage,
        final String okButtonText,
        final Consumer<String> inputConsumer) {
        final VisValidatableTextField field = new VisValidatableTextField("", UIUtils.getTextFieldStyleWithoutBackground("assets/ui/font/audiowide_12_outline.fnt"));
        field.getStyle().background = UIUtils.getNinePatch("tooltip_blue");
        field.setMessageText("  " + fieldText);
        // Only an empty string fails, so input made only of spaces is accepted. While the input is
        // invalid, the form validator below keeps the OK button disabled and notValidMessage is
        // the error shown.
        field.addValidator(new FormInputValidator(notValidMessage) {
            @Override
            protected boolean validate(String input) {
                return !input.isEmpty();
            }
        });
        final SoundImageButton ok = new SoundImageButton(UIUtils.getImageButtonStyleWithoutChecked("green_button"));
        ok.add(UIUtils.getLabel(okButtonText, "assets/ui/font/Dosis-Bold.ttf", Color.WHITE));
        final FormValidator formValidator = new FormValidator(ok);
        formValidator.add(field);
        ok.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                // The button sits directly in the window's table, so its parent is the window.
                // Removing it before calling the consumer means the dialog is gone by the time the
                // input is handled.
                ok.getParent().remove();
                inputConsumer.accept(field.getText());
            }
        });
        return new InputDialog(title, question, field, ok);
    }

    public static class InputDialog extends VisWindow {

        /**
         * Package-private, so the dialog is built through getInputDialog.
         */
        InputDialog(final String title, final String question, final VisTextField inputField, final Button okButton) {
            super(title);
            getTitleTable().padTop(20);
            getTitleLabel().setAlignment(Align.center);
            getTitleLabel().setStyle(UIUtils.getLabelStyle("assets/ui/font/fredoka_speech.fnt", Color.GOLD));
            setBackground(UIUtils.getTextureRegion("question_dialog"));
            add().height(10).row();
            final VisLabel questionLabel = UIUtils.getLabel(question, "assets/ui/font/Dosis-Bold.ttf", Color.WHITE);
            questionLabel.setWrap(true);
            // A left inset of 5 keeps typed text off the background's edge; this background is the
            // nine-patch set in getInputDialog.
            inputField.getStyle().background.setLeftWidth(5);
            // The question wraps within 390 pixels.
            add(questionLabel).width(390).center().row();
            add().height(6).row();
            add(inputField).height(25).padRight(10).padLeft(10).center().row();
            add().height(5).row();
            add(okButton).width(50).center().row();

            pack();
            setModal(true);
            centerWindow();
        }
    }
}
