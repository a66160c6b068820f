/*
 * Window that lets the editor pick a criteria kind, enter its numbers, and hand the resulting
 * ServerCriteria to the given SaveListener. serverCriteria is shared state. The select box
 * listener clears it and shows the fields for the chosen kind, while the text field listeners
 * rebuild it on each keystroke and enable Ok only while the input is valid. Ok fades the window
 * out and passes whatever serverCriteria holds at that moment.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.kotcrab.vis.ui.util.Validators;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.jalvera.game.client.ui.dialogs.PBOWindow;

class CriteriaDialog extends PBOWindow {

    /**
     * Holds the last valid criteria built from the inputs of the selected kind; cleared when
     * switching kinds.
     */
    private ServerCriteria serverCriteria;

    CriteriaDialog(final SaveListener saveListener) {
        final VisSelectBox<Criteria> visSelectBox = new VisSelectBox<>();
        visSelectBox.setItems(Criteria.values());
        final VisTextButton okButton = new VisTextButton("Ok");
        if (visSelectBox.getSelected() == Criteria.NONE) {
            serverCriteria = new NoneCriteria();
        }
        // Ok starts enabled only if a criteria already exists, which happens when the initial
        // selection is NONE.
        okButton.setDisabled(serverCriteria == null);
        final VisValidatableTextField friendIdField = new VisValidatableTextField();
        final VisValidatableTextField mapIdField = new VisValidatableTextField();
        final VisValidatableTextField badgeField = new VisValidatableTextField();
        final VisTable contentTable = new VisTable();

        visSelectBox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Cleared on every change of kind, so a criteria built for the previous kind can
                // never be saved under the new one.
                serverCriteria = null;
                okButton.setDisabled(true);

                if (visSelectBox.getSelected() == Criteria.NONE) {
                    contentTable.clear();
                    serverCriteria = new NoneCriteria();
                    okButton.setDisabled(false);
                    pack();
                }

                // Badge and quest selections leave Ok disabled until a field listener builds a
                // criteria; the fields keep their old text, but it counts only after a new
                // keystroke.
                if (visSelectBox.getSelected() == Criteria.BADGE) {
                    contentTable.clear();
                    contentTable.add(badgeField);
                    pack();
                }

                if (visSelectBox.getSelected().equals(Criteria.QUEST)) {
                    contentTable.clear();
                    contentTable.add(new VisLabel("Friend ID : "));
                    contentTable.add(friendIdField).row();
                    contentTable.add(new VisLabel("Map ID : "));
                    contentTable.add(mapIdField).row();
                    contentTable.pack();
                    pack();
                }
            }
        });


        // These validators mark the fields visually; the listeners below repeat the integer check
        // themselves to decide on Ok.
        friendIdField.addValidator(new Validators.IntegerValidator());
        mapIdField.addValidator(new Validators.IntegerValidator());
        badgeField.addValidator(new Validators.IntegerValidator());


        // Shared by both quest fields, so typing in either one re-checks both; e.g. friend "12"
        // and map "7" give QuestCriteria(12, 7), while an empty map field keeps Ok disabled.
        final VisTextField.TextFieldListener textFieldLisnter = (VisTextField textField, char c) -> {
            final boolean isFriendInteger = new Validators.IntegerValidator().validateInput(friendIdField.getText());
            final boolean isMapInteger = new Validators.IntegerValidator().validateInput(mapIdField.getText());
            if (isFriendInteger && isMapInteger && !mapIdField.isEmpty() && !friendIdField.isEmpty()) {
                serverCriteria = new QuestCriteria(Integer.parseInt(friendIdField.getText()), Integer.parseInt(mapIdField.getText()));
                okButton.setDisabled(false);
            } else {
                // Invalid input only disables Ok; the last valid serverCriteria remains set but
                // cannot be submitted.
                okButton.setDisabled(true);
            }
        };

        final VisTextField.TextFieldListener badgeTextFieldLisnter = (VisTextField textField, char c) -> {
            final boolean isBadgeInteger = new Validators.IntegerValidator().validateInput(badgeField.getText());
            if (isBadgeInteger) {
                // For example, badge text "5" builds BadgeCriteria(5) and enables Ok.
                serverCriteria = new BadgeCriteria(Integer.parseInt(badgeField.getText()));
                okButton.setDisabled(false);
            } else {
                okButton.setDisabled(true);
            }
        };

        badgeField.setTextFieldListener(badgeTextFieldLisnter);

        mapIdField.setTextFieldListener(textFieldLisnter);
        friendIdField.setTextFieldListener(textFieldLisnter);


        okButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Passes the current serverCriteria; Ok can only be pressed while it holds a
                // criteria built from valid input.
                fadeOut();
                saveListener.save(serverCriteria);
            }
        });

        add(new VisLabel("Select Criteria: "));
        add(visSelectBox).row();
        add(contentTable);
        add(okButton);

        addCloseButton();
        closeOnEscape();
        centerWindow();
        pack();
    }
}
