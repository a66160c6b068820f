/*
 * Builds the battle bag panel. Poke balls and medicine from the bag become ItemButtons, which are
 * sorted and laid out in a scrolling grid on a background table. show and showWithoutAnimation
 * clear the shared displayRoot and then place that table in it; hide shrinks the table sideways
 * and then clears displayRoot again. Enable, disable and quantity refreshes are passed on to each
 * button, and buttons whose quantity has reached zero are detached from the grid and dropped from
 * the list.
 */
package com.jalvera.game.client.ui.dialogs.battle.sub.bag;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.common.data.ItemType;
import com.jalvera.game.client.battle.BattleController;
import com.jalvera.game.client.entity.player.bag.Bag;
import com.jalvera.game.client.entity.player.bag.Item;
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup;
import com.jalvera.game.client.ui.dialogs.battle.V2BattleAtlas;
import com.jalvera.game.client.util.V2UI;

public class BagAreaNew {

    private VisScrollPane scrollPane;
    private final VisTable displayRoot;
    private final Array<ItemButton> items;
    private final Table bagAreaTable;

    public BagAreaNew(Bag bag, BattleController battleController, VisTable displayRoot) {
        this.displayRoot = displayRoot;
        this.items = new Array<>();

        for (Item item : bag.getItems()) {
            // Items of any other type are skipped, so they never get a button.
            if (item.getType() != ItemType.POKEBALLS && item.getType() != ItemType.MEDICINE)
                continue;

            items.add(new ItemButton(item, battleController));
        }
        // Sorting uses ItemButton.compareTo (category descending, then name ascending) and runs
        // before creatTable, so the grid is filled in that order.
        items.sort();

        bagAreaTable = creatTable();
    }

    private Table creatTable() {
        VisTable rootTable = new VisTable();
        rootTable.background(V2BattleAtlas.getRegion("panel_items"));
        RectangularGridGroup gridGroup = new RectangularGridGroup(57, 66, 12);
        for (ItemButton item : items) {
            gridGroup.addActor(item);
        }
        // scrollPane is assigned here as a side effect of building the table.
        scrollPane = V2UI.INSTANCE.getScrollPane(gridGroup);

        rootTable.add(scrollPane).width(240).height(380).expand().left();
        return rootTable;
    }

    public void disableAllItems() {
        for (ItemButton item : items) {
            item.setDisabled(true);
        }
    }

    public void enableAllPossibleItems() {
        for (ItemButton item : items) {
            item.enableIfPossible();
        }
    }

    public void updateItemQuantities() {
        for (ItemButton button : items) {
            button.updateQuantity();

            if (button.shouldRemove()) {
                button.remove();
                items.removeValue(button, false);
            }
        }
    }

    /**
     * Clearing first replaces whatever panel displayRoot held. Transform must be on for the X
     * scale to affect drawing, and a left origin with scale 0 makes the panel grow rightward from
     * its left edge over half a second.
     */
    public void show() {
        displayRoot.clear();

        bagAreaTable.setTransform(true);
        bagAreaTable.setOrigin(Align.left);
        bagAreaTable.setScaleX(0f);

        displayRoot.add(bagAreaTable).size(246, 432).expandX().left();

        bagAreaTable.addAction(Actions.scaleTo(1f, 1f, 0.5f, Interpolation.exp5Out));
    }

    public void showWithoutAnimation() {
        displayRoot.clear();

        bagAreaTable.setTransform(true);
        bagAreaTable.setOrigin(Align.left);
        // Scale is reset to 1 because an earlier hide leaves it at 0.
        bagAreaTable.setScaleX(1f);

        displayRoot.add(bagAreaTable).size(246, 432).expandX().left();
    }

    public void hide() {
        // Animates only when the table is attached; the clear runs after the half-second shrink,
        // so the panel is removed only once it has collapsed.
        if (bagAreaTable.hasParent()) {
            bagAreaTable.addAction(Actions.sequence(Actions.scaleTo(0f, 1f, 0.5f, Interpolation.exp5In), Actions.run(() -> displayRoot.clear())));
        }
    }
}
