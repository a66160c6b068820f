/*
 * Shows one bag item as a battle button and decides, on click, whether using it needs a
 * confirmation first. The constructor builds the content from BagDialog, greys out tracker-safe
 * balls outside event maps (Competition Ball excepted), then attaches the click listener and
 * tooltip. Every path ends in battleController.tryUseItem, called either directly or from the yes
 * answer of a PBOYesNoDialog added to the button's stage; no does nothing. compareTo supplies
 * BagAreaNew's sort order, and the quantity helpers let that area refresh labels and drop
 * exhausted items.
 */
package com.jalvera.game.client.ui.dialogs.battle.sub.bag;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.jalvera.common.data.ItemType;
import com.jalvera.common.events.InGameEventsDataKt;
import com.jalvera.game.client.battle.BattleController;
import com.jalvera.game.client.entity.player.bag.Item;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.bag.BagDialog;
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class ItemButton extends VisImageButton implements Comparable<ItemButton> {
    public static final String COMPETITION_BALL = "Competition Ball";
    private final BattleController battleController;
    /**
     * Item ids are looked up through ItemUIUtils once, when the class loads; this set holds only
     * the Master Ball id.
     */
    private static final Set<Integer> TWO_STEP_ITEMS = new HashSet<>(
            Collections.singletonList(ItemUIUtils.getItemData("Master Ball").getItemId()));
    /**
     * Holds the four tracker-safe ball variants plus Competition Ball; membership exempts a ball
     * from the shiny-tracker warning in the listener.
     */
    private static final Set<Integer> TRACKER_SAFE_BALLS = new HashSet<>(Arrays.asList(
            ItemUIUtils.getItemData("Poke Ball (Shiny Tracker Safe)").getItemId(),
            ItemUIUtils.getItemData("Great Ball (Shiny Tracker Safe)").getItemId(),
            ItemUIUtils.getItemData("Ultra Ball (Shiny Tracker Safe)").getItemId(),
            ItemUIUtils.getItemData("Master Ball (Shiny Tracker Safe)").getItemId(),
            ItemUIUtils.getItemData("Competition Ball").getItemId()
    ));
    private final Item item;
    private final BagDialog.ItemContentRootTable itemButtonContent;

    private void addListeners() {
        addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Checks run in this order and the first match wins. Master Ball always asks
                // item_use_confirmation. Other balls not in TRACKER_SAFE_BALLS ask
                // can_break_tracker when the controller reports the catch could break a shiny
                // tracker. Outside event maps, tracker-safe balls other than Competition Ball ask
                // can_waste_event_ball. Everything else is used at once. For example, Competition
                // Ball off an event map skips the second check, enters the third branch, fails the
                // inner id test and is used directly.
                if (TWO_STEP_ITEMS.contains(item.getId())) {
                    PBOYesNoDialog yesNoDialog = new PBOYesNoDialog("",
                            LocaleService.COMMON.get("item_use_confirmation", ItemUIUtils.getTranslatedReadableName(item.getId())),
                            new PBOYesNoDialog.OnlyYesNoListener() {
                                @Override
                                public void yes() {
                                    battleController.tryUseItem(item.getId(), item.getType());
                                }

                                @Override
                                public void no() {

                                }
                            });
                    // The dialog is added to the stage that holds this button.
                    getStage().addActor(yesNoDialog);
                } else if (item.getType() == ItemType.POKEBALLS && !TRACKER_SAFE_BALLS.contains(item.getId())
                        && battleController.canCatchingThisPokemonBreakShinyTrackerIfAny()) {
                    PBOYesNoDialog yesNoDialog = new PBOYesNoDialog("",
                            LocaleService.COMMON.get("can_break_tracker", ItemUIUtils.getTranslatedReadableName(item.getId())),
                            new PBOYesNoDialog.OnlyYesNoListener() {
                                @Override
                                public void yes() {
                                    battleController.tryUseItem(item.getId(), item.getType());
                                }

                                @Override
                                public void no() {

                                }
                            });
                    getStage().addActor(yesNoDialog);
                } else if (!InGameEventsDataKt.getALL_EVENT_MAPS().contains(ClientModule.getMapMapManager().getMapId())) {
                    if (ItemUIUtils.getItemData(COMPETITION_BALL).getItemId() != item.getId()) {
                        if (TRACKER_SAFE_BALLS.contains(item.getId())) {
                            PBOYesNoDialog yesNoDialog = new PBOYesNoDialog("",
                                    LocaleService.COMMON.get("can_waste_event_ball", ItemUIUtils.getItemName(item.getId())),
                                    new PBOYesNoDialog.OnlyYesNoListener() {
                                        @Override
                                        public void yes() {
                                            battleController.tryUseItem(item.getId(), item.getType());
                                        }

                                        @Override
                                        public void no() {

                                        }
                                    });
                            getStage().addActor(yesNoDialog);
                        } else {
                            // Medicine and ordinary balls that passed the tracker check reach here
                            // and are used without a prompt.
                            battleController.tryUseItem(item.getId(), item.getType());
                        }
                    } else {
                        battleController.tryUseItem(item.getId(), item.getType());
                    }
                } else {
                    battleController.tryUseItem(item.getId(), item.getType());
                }
            }
        });
    }

    ItemButton(Item item, BattleController battleController) {
        super(BagDialog.Companion.getItemButtonStyle());

        this.battleController = battleController;
        this.item = item;

        itemButtonContent = BagDialog.Companion.createItemButtonContent(item);

        // Event-only balls are greyed out outside event maps
        if (!InGameEventsDataKt.getALL_EVENT_MAPS().contains(ClientModule.getMapMapManager().getMapId()) &&
                ItemUIUtils.getItemData(COMPETITION_BALL).getItemId() != item.getId() &&
                TRACKER_SAFE_BALLS.contains(item.getId())) {
            itemButtonContent.updateItemNameLabelColor(Color.GRAY);
            itemButtonContent.tintItemIcon();
        }

        add(itemButtonContent);

        addListeners();

        ItemUIUtils.addItemTooltip(item.getId(), this);
    }

    /**
     * Only ever enables: a button whose item has run out keeps whatever disabled state it already
     * had.
     */
    void enableIfPossible() {
        if (item.getQuantity() > 0) {
            setDisabled(false);
        }
    }

    void updateQuantity() {
        itemButtonContent.updateQuantityText();
    }

    /**
     * Negative quantities count as exhausted too.
     */
    boolean shouldRemove() {
        return item.getQuantity() <= 0;
    }

    @Override
    public int compareTo(ItemButton o) {
        // The operands are swapped (o before this), so higher categories sort first; within one
        // category, names sort ascending, e.g. "Great Ball" before "Poke Ball".
        int categoryComparison = o.item.getData().getCategory().compareTo(item.getData().getCategory());

        if (categoryComparison == 0) {
            return item.getData().getName().compareTo(o.item.getData().getName());
        }

        return categoryComparison;
    }
}
