/*
 * Builds a modal shop window where the player picks quantities of listed items, paid from a
 * currency balance, and hands the chosen set to a callback. The constructor styles the window,
 * then fills a left column (shop name, remaining balance, buy button, total cost) and a right
 * scrollable grid with one row per item, each row having plus and minus buttons. Those buttons
 * call incrementItemQuantity and decrementItemQuantity. These share the request set, the remaining
 * balance and the running total, and refresh both labels through updateTotalCost. Pressing buy
 * with a non-empty set locks the window and every quantity button before passing the set on.
 */
package com.jalvera.game.client.ui.dialogs.shop;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.data.ItemData;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.util.Consumer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.mutable.MutableFloat;

public class InGameCurrencyShop {
    /**
     * These asset lookups are resolved once, when the class is first initialized, from the
     * injector's main asset loader.
     */
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
    private final static ItemDataWrapper ITEM_DATA_WRAPPER = ASSET_LOADER.get("assets/data/items.csv", ItemDataWrapper.class);
    private static final TextureAtlas ITEM_ATLAS = ASSET_LOADER.get("assets/ui/item/item_pack.atlas", TextureAtlas.class);
    private VisLabel availableCurrencyLabel;
    private VisLabel totalCostLabel;
    /**
     * This is the remaining balance, not the starting one. Each added unit subtracts its cost and
     * each removed unit returns it, so the balance label shows what is still spendable.
     */
    private final AtomicInteger playerCurrency = new AtomicInteger(0);
    /**
     * This is the sum of the costs of the requested units. It moves opposite to playerCurrency by
     * the same amount, so the two always add up to the starting balance.
     */
    private final AtomicInteger totalCost = new AtomicInteger(0);
    /**
     * The set holds one entry per item id, because PurchaseRequestItem equality ignores quantity.
     * An entry is removed when its quantity falls to zero.
     */
    private final Set<PurchaseRequestItem> purchaseRequestItems = new HashSet<>();
    /**
     * This holds every plus and minus button created by getItemActor, so the buy handler can
     * disable them all.
     */
    private final Set<Button> buttons = new HashSet<>();
    private final String shopName;
    private final List<InGameCurrencyShopItem> items;
    private final Stage stage;
    private final VisTable leftTable;
    private final VisTable rightTable;
    private final PBOWindow containerWindows;

    /**
     * Order matters here. buildContainer styles the window before addComponents adds the two
     * columns, and pack runs last so the window sizes itself to them. The labels that
     * updateTotalCost writes to only exist after addComponents has run.
     */
    InGameCurrencyShop(String shopName, List<InGameCurrencyShopItem> items, MapManager mapManager, Consumer<Set<PurchaseRequestItem>> purchaseRequestItemFunction, int available, Stage stage) {
        this.shopName = shopName;
        this.items = items;
        this.stage = stage;
        leftTable = new VisTable();
        rightTable = new VisTable();
        containerWindows = new PBOWindow(mapManager);
        containerWindows.addCloseButton();
        buildContainer();
        addComponents(available, purchaseRequestItemFunction);
        containerWindows.pack();
    }

    /**
     * Sets the starting balance, then rebuilds both columns from scratch; clearing first keeps a
     * repeat call from stacking old cells. Each column gets a fixed width and a shared height of
     * 245, so the two sit side by side.
     */
    private void addComponents(int playerCurrency, Consumer<Set<PurchaseRequestItem>> purchaseRequestItemFunction) {
        this.playerCurrency.set(playerCurrency);
        leftTable.clear();
        rightTable.clear();
        buildLeftTable(purchaseRequestItemFunction);
        buildRightTable();
        containerWindows.add(leftTable).expand().top().left().width(125).height(245);
        containerWindows.add(rightTable).expand().top().left().height(245).width(203);
    }

    /**
     * Creates one grid cell per shop item in list order, each with a tooltip that appears after
     * 0.3 seconds, then wraps the grid in a scroll pane.
     */
    private void buildRightTable() {
        final RectangularGridGroup gridGroup = new RectangularGridGroup(168, 50, 10);
        for (InGameCurrencyShopItem item : items) {
            final Actor actor = getItemActor(item.itemId, item.cost);
            ItemUIUtils.addItemTooltip(item.itemId, actor)
                    .setAppearDelayTime(0.3f);
            gridGroup.addActor(actor);
        }
        final VisScrollPane scrollPane = UIUtils.getBasicScrollPane(gridGroup);
        // Giving the pane scroll focus lets the mouse wheel scroll the item list without the user
        // clicking it first.
        stage.setScrollFocus(scrollPane);
        rightTable.clear();
        rightTable.add(scrollPane).expand().height(230).width(195).padRight(16);
        rightTable.pack();
    }

    private void buildLeftTable(Consumer<Set<PurchaseRequestItem>> purchaseRequestItemFunction) {
        // The buy button uses the hover image for its checked state and the plain image when it is
        // disabled.
        final VisImageButton buyButton = getImageButton("mart_buy_button");
        addBuyButtonListener(buyButton, purchaseRequestItemFunction);
        final VisTable totalCostTable = new VisTable();
        totalCostTable.setBackground(getRegion("mart_total_box"));

        final Label.LabelStyle style = new Label.LabelStyle();
        style.font = ASSET_LOADER.get("assets/ui/font/Dosis-Bold.ttf", BitmapFont.class);
        style.fontColor = Color.WHITE;
        // The label starts at the current total, which is zero for a fresh shop.
        totalCostLabel = new VisLabel(String.valueOf(totalCost.get()), style);
        totalCostTable.add(totalCostLabel);
        totalCostLabel.setAlignment(Align.center);

        // Shows the remaining balance; wrapping within width 100 lets long text break over several
        // lines.
        availableCurrencyLabel = new VisLabel(getAvailableMoney(), style);
        availableCurrencyLabel.setWrap(true);
        availableCurrencyLabel.setAlignment(Align.center);
        final VisLabel shopName = new VisLabel(this.shopName, style);
        shopName.setWrap(true);
        shopName.setAlignment(Align.center);

        leftTable.padLeft(5f);
        leftTable.bottom();
        leftTable.center();
        leftTable.add(shopName).width(100).top().padTop(40f).center().row();
        leftTable.add(availableCurrencyLabel).width(100).expandY().top().padTop(10).row();
        leftTable.add(buyButton).bottom().padBottom(10f).row();
        leftTable.add(totalCostTable).padBottom(10f).bottom();
    }

    /**
     * Applies a signed change to the running total (positive on add, negative on remove) and
     * refreshes both labels. Callers adjust playerCurrency first, so the balance label reads the
     * new value. Example: with a total of 40, removing a 15-cost unit passes -15 and the label
     * shows 25.
     */
    private void updateTotalCost(int amountToAdd) {
        totalCost.set(totalCost.get() + amountToAdd);
        totalCostLabel.setText(String.valueOf(totalCost.get()));
        availableCurrencyLabel.setText(getAvailableMoney());
    }

    private String getAvailableMoney() {
        return "Available Item/Cash : " + playerCurrency.get();
    }

    private void addBuyButtonListener(VisImageButton buyButton, Consumer<Set<PurchaseRequestItem>> purchaseRequestItemFunction) {
        buyButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Does nothing while no item is requested. Otherwise it blocks closing and
                // disables every quantity button and the buy button, so the set cannot change
                // while the callback handles it; the callback receives this live set itself.
                if (!purchaseRequestItems.isEmpty()) {
                    containerWindows.setCanClose(false);
                    for (Button button : buttons) {
                        button.setDisabled(true);
                    }
                    buyButton.setDisabled(true);
                    purchaseRequestItemFunction.accept(purchaseRequestItems);
                }
            }
        });
    }

    /**
     * Hides the default title, pads the top, and makes the window modal, centered and closable
     * with Escape.
     */
    private void buildContainer() {
        containerWindows.getTitleLabel().setVisible(false);
        containerWindows.padTop(40f);
        containerWindows.setBackground(getRegion("mart_back_box"));
        containerWindows.centerWindow();
        containerWindows.closeOnEscape();
        containerWindows.addCloseButton();
        containerWindows.setModal(true);
    }

    public VisWindow getContainerWindows() {
        return containerWindows;
    }

    /**
     * Resolves the state images from a base region name by suffix. For mart_buy_button, the down
     * image is mart_buy_button_clicked and the over image is mart_buy_button_hover.
     */
    private VisImageButton getImageButton(String buttonName) {
        final VisImageButton.VisImageButtonStyle buttonStyle = new VisImageButton.VisImageButtonStyle();
        buttonStyle.up = getRegion(buttonName);
        buttonStyle.over = getRegion(buttonName + "_hover");
        buttonStyle.down = getRegion(buttonName + "_clicked");
        buttonStyle.checked = getRegion(buttonName + "_hover");
        buttonStyle.disabled = getRegion(buttonName);
        return new VisImageButton(buttonStyle);
    }

    /**
     * Fetches the UI atlas through the asset loader on every call and wraps the named region in a
     * new drawable, so each caller gets its own drawable instance.
     */
    private TextureRegionDrawable getRegion(String regionName) {
        return new TextureRegionDrawable(ASSET_LOADER.get("assets/ui/ui.atlas", TextureAtlas.class).findRegion(regionName));
    }

    /**
     * Builds one shop row: the icon on the left, then name and cost above a plus, quantity, minus
     * strip. Each row owns its own pressed flags and hold timers, which the anonymous buttons and
     * listeners below capture.
     */
    private Actor getItemActor(final int itemId, final int cost) {
        final VisTable itemRoot = new VisTable();
        itemRoot.setBackground(getRegion("mart_item_icon"));

        ItemData item = ITEM_DATA_WRAPPER.getItem(itemId);
        TextureAtlas.AtlasRegion itemIcon = ItemUIUtils.getItemIcon(itemId);
        VisTable iconTable = new VisTable();
        iconTable.add(new VisImage(itemIcon)).expand().center();
        int pad;
        // Narrower icons are pushed further right. For example, a 24-pixel-wide icon gets a
        // padding of 14, while a 32-pixel one gets 8.
        if (itemIcon.originalWidth >= 32) {
            pad = 8;
        } else {
            pad = 14;
        }
        itemRoot.add(iconTable).padLeft(pad).left();

        VisTable quantityAndButtonsTable = new VisTable();
        VisTable quantityAndNameTable = new VisTable();
        Label.LabelStyle style = new Label.LabelStyle();
        style.font = ASSET_LOADER.get("assets/ui/font/Vegur-Bold.ttf", BitmapFont.class);
        style.fontColor = Color.WHITE;

        VisLabel nameLabel = new VisLabel(item.getReadableName(), style);
        nameLabel.setWrap(true);
        // Wrapping with an ellipsis within width 60 truncates long names instead of widening the
        // row.
        nameLabel.setEllipsis(true);
        VisTable nameTable = new VisTable();
        nameTable.add(nameLabel).padLeft(5f).width(60);


        // The quantity starts at 0, and this label is rewritten on every change to this item's
        // quantity.
        VisLabel quantityLabel = new VisLabel("0", style);
        VisLabel costLabel = new VisLabel(String.valueOf(cost), style);
        costLabel.setAlignment(Align.center);
        VisTable quantityTable = new VisTable();
        quantityTable.add(costLabel).expand().center().padRight(15).padBottom(5f);
        quantityAndNameTable.add(nameTable).expand().left();
        quantityAndNameTable.add(quantityTable).expand().right().row();

        final VisTable plusMinusButtonTable = new VisTable();

        final AtomicBoolean plusPressed = new AtomicBoolean(false);
        final AtomicBoolean minusPressed = new AtomicBoolean(false);
        // These track how many seconds each button has been held; each is reset to zero on
        // release.
        MutableFloat speedUpPlusAlpha = new MutableFloat(0);
        MutableFloat speedUpMinusAlpha = new MutableFloat(0);

        // Holding a button down repeats its action every frame after half a second
        final VisImageButton plusButton = new VisImageButton(getImageButtonStyle("donator_plus_button")) {
            @Override
            public void act(float delta) {
                super.act(delta);
                if (plusPressed.get()) {
                    speedUpPlusAlpha.add(delta);
                    // Once the held time passes 0.5 seconds, the action repeats on every frame. At
                    // 60 frames per second, that is about 30 frames of holding before repeats
                    // begin, then 60 units per second.
                    if (speedUpPlusAlpha.getValue() > 0.5) {
                        incrementItemQuantity(cost, itemId, quantityLabel);
                    }
                }
            }
        };
        // Clearing the checked image stops the toggled checked state from showing the clicked look
        // after a click.
        plusButton.getStyle().checked = null;
        final VisImageButton minusButton = new VisImageButton(getImageButtonStyle("donator_minus_button")) {
            @Override
            public void act(float delta) {
                super.act(delta);
                if (minusPressed.get()) {
                    speedUpMinusAlpha.add(delta);
                    if (speedUpMinusAlpha.getValue() > 0.5) {
                        decrementItemQuantity(itemId, quantityLabel, cost);
                    }
                }
            }
        };
        minusButton.getStyle().checked = null;

        plusMinusButtonTable.add(plusButton).padRight(20);
        plusMinusButtonTable.add(quantityLabel).center().padRight(20);
        plusMinusButtonTable.add(minusButton);

        // The ChangeListeners handle single clicks, one unit per click. The ClickListeners below
        // only track whether a button is held, which drives the repeat in act.
        plusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                incrementItemQuantity(cost, itemId, quantityLabel);
            }
        });
        minusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                decrementItemQuantity(itemId, quantityLabel, cost);
            }
        });
        plusButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                plusPressed.set(true);
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                plusPressed.set(false);
                // Resetting on release means the next hold waits the full half second again.
                speedUpPlusAlpha.setValue(0);
                super.touchUp(event, x, y, pointer, button);
            }
        });
        minusButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                minusPressed.set(true);
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                minusPressed.set(false);
                speedUpMinusAlpha.setValue(0);
                super.touchUp(event, x, y, pointer, button);
            }
        });
        buttons.add(plusButton);
        buttons.add(minusButton);

        quantityAndButtonsTable.add(quantityAndNameTable).padLeft(5).expand().width(120).padTop(4).top().left().row();
        quantityAndButtonsTable.add(plusMinusButtonTable).height(20).expand().top().right().padRight(20).padTop(2f);
        itemRoot.add(quantityAndButtonsTable);
        return itemRoot;
    }

    /**
     * Removes one unit of the item and refunds its cost. A probe with quantity 1 finds the entry
     * because equality is by item id only; the loop then fetches the stored instance, which a Set
     * cannot return directly. Nothing happens if the item is not requested.
     */
    private void decrementItemQuantity(int itemId, VisLabel quantityLabel, int cost) {
        final PurchaseRequestItem purchaseRequestItem = new PurchaseRequestItem(itemId, 1);
        if (purchaseRequestItems.contains(purchaseRequestItem)) {
            PurchaseRequestItem itemToChange = null;
            for (PurchaseRequestItem it : purchaseRequestItems) {
                if (it.equals(purchaseRequestItem)) {
                    itemToChange = it;
                    break;
                }
            }
            if (itemToChange == null) {
                throw new IllegalArgumentException();
            }
            // This guard stops the quantity going below zero, since decrementQuantity has no floor
            // of its own.
            if (itemToChange.quantity.get() > 0) {
                itemToChange.decrementQuantity();
                quantityLabel.setText(String.valueOf(itemToChange.quantity.get()));
                playerCurrency.set(playerCurrency.get() + cost);
                updateTotalCost(-cost);
                // Dropping the entry at zero keeps zero-quantity items out of the set handed to
                // the callback. It also lets the buy check see a fully cleared selection as empty.
                if (itemToChange.quantity.get() == 0) {
                    purchaseRequestItems.remove(itemToChange);
                }
            }
        }
    }

    /**
     * Adds one unit only if the remaining balance covers its cost. Example: with a balance of 100
     * and a cost of 30, three adds leave 10 with a total of 90, and a fourth add is silently
     * refused.
     */
    private void incrementItemQuantity(int cost, int itemId, VisLabel quantityLabel) {
        if (playerCurrency.get() >= cost) {
            PurchaseRequestItem purchaseRequestItem = new PurchaseRequestItem(itemId, 1);
            if (purchaseRequestItems.contains(purchaseRequestItem)) {
                PurchaseRequestItem found = null;
                for (PurchaseRequestItem it : purchaseRequestItems) {
                    if (it.equals(purchaseRequestItem)) {
                        found = it;
                        break;
                    }
                }
                if (found == null) {
                    throw new IllegalArgumentException();
                }
                found.incrementQuantity();
                quantityLabel.setText(String.valueOf(found.quantity.get()));
            } else {
                purchaseRequestItems.add(purchaseRequestItem);
                quantityLabel.setText(String.valueOf(purchaseRequestItem.quantity.get()));
            }
            playerCurrency.set(playerCurrency.get() - cost);
            updateTotalCost(cost);
        }
    }

    private VisImageButton.VisImageButtonStyle getImageButtonStyle(String fileName) {
        final VisImageButton.VisImageButtonStyle style = new VisImageButton.VisImageButtonStyle();
        style.up = getRegion(fileName);
        style.down = getRegion(fileName + "_clicked");
        style.checked = getRegion(fileName + "_clicked");
        style.disabled = getRegion(fileName + "_clicked");
        style.over = getRegion(fileName + "_hover");
        return style;
    }

    /**
     * Holds an item id and unit price for one shop row; buildRightTable reads it to build the row
     * and its cost label.
     */
    public static class InGameCurrencyShopItem {
        public final int itemId;
        public final int cost;

        InGameCurrencyShopItem(int itemId, int cost) {
            this.itemId = itemId;
            this.cost = cost;
        }
    }

    /**
     * Holds one requested item and its mutable quantity. Equality and hash use only itemId, so the
     * quantity can change while the entry sits in a HashSet without breaking lookups.
     */
    public static class PurchaseRequestItem {
        public final int itemId;
        public final AtomicInteger quantity;

        PurchaseRequestItem(int itemId, int quantity) {
            this.itemId = itemId;
            this.quantity = new AtomicInteger(quantity);
        }

        void incrementQuantity() {
            quantity.incrementAndGet();
        }

        /**
         * Has no lower bound; decrementItemQuantity checks for a positive quantity before calling
         * it.
         */
        void decrementQuantity() {
            quantity.getAndDecrement();
        }

        @Override
        public String toString() {
            return "PurchaseRequestItem{" +
                    "itemId=" + itemId +
                    ", quantity=" + quantity +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PurchaseRequestItem that = (PurchaseRequestItem) o;

            return new EqualsBuilder()
                    .append(itemId, that.itemId)
                    .isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                    .append(itemId)
                    .toHashCode();
        }
    }
}
