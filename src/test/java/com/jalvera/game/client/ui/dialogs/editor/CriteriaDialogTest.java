/*
 * Builds a CriteriaDialog whose callback appends each saved ServerCriteria to a list, then digs
 * the Ok button and the kind select box out of its actor tree. The test checks that Ok hands on
 * NONE when the dialog opens, and that Ok turns disabled once BADGE is picked. setUp and
 * loadAssets run once, before any test builds a dialog.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.jalvera.game.client.network.StandInTestSupport;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pokeball editor's criteria dialog: Ok hands on the criteria of the kind shown.
 */
class CriteriaDialogTest {

    @BeforeAll
    static void headless() throws Exception {
        StandInTestSupport.setUp();
        StandInTestSupport.loadAssets();
    }

    @Test
    void okSavesTheKindShownAndWaitsForTheInputOfAnotherKind() {
        List<ServerCriteria> saved = new ArrayList<>();
        // saved::add appends one ServerCriteria per Ok press, so index 0 holds the first save.
        CriteriaDialog dialog = new CriteriaDialog(saved::add);
        VisTextButton ok = find(dialog, VisTextButton.class);
        @SuppressWarnings("unchecked")
        VisSelectBox<Criteria> kinds = find(dialog, VisSelectBox.class);

        // NONE is shown when the dialog opens and needs no input.
        assertEquals(Criteria.NONE, kinds.getSelected());
        assertFalse(ok.isDisabled());
        // Firing a ChangeEvent on the button runs its ChangeListeners as a click would, with no
        // stage input needed.
        ok.fire(new ChangeListener.ChangeEvent());
        assertEquals(Criteria.NONE, saved.get(0).getType());

        kinds.setSelected(Criteria.BADGE);
        // BADGE needs input and none has been given, so Ok is disabled.
        assertTrue(ok.isDisabled());
    }

    /**
     * Depth-first search: each child is checked, then searched into, before its next sibling, and
     * null comes back when nothing matches. For VisTextButton only a button reading "Ok" matches,
     * so other buttons are passed over.
     */
    private static <T extends Actor> T find(Group group, Class<T> type) {
        for (Actor child : group.getChildren()) {
            // getText gives a CharSequence, so contentEquals compares the characters where
            // String.equals would need a String.
            if (type.isInstance(child) && (type != VisTextButton.class || "Ok".contentEquals(((VisTextButton) child).getText()))) {
                return type.cast(child);
            }
            // A match on the child itself is returned before its children are searched.
            if (child instanceof Group) {
                T found = find((Group) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
