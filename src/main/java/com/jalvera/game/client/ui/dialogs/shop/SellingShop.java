/*
 * Builds a movable sell window from the server's list of sellable item ids and prices and the
 * player's bag, then sends the chosen items as one sell request. getShop wraps the layout that
 * buildContainer makes: it matches bag items to server entries and passes them to buildLeftTable.
 * Each grid button there opens a quantity dialog whose Ok moves units from the grid into the cart
 * column. The cart list, the running total and the bottom table are shared by every listener, and
 * updateBottomTable rebuilds the total label and the sell button after each change. Sell merges
 * cart rows by item id before sending.
 */
package com.jalvera.game.client.ui.dialogs.shop;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.kotcrab.vis.ui.widget.Separator;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.entity.player.bag.Bag;
import com.jalvera.game.client.entity.player.bag.Item;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.bag.BagDialog;
import com.jalvera.game.client.ui.hud.dialogs.AltarDialog;
import com.jalvera.game.client.util.DialogUtilsKt;
import com.jalvera.game.client.util.Optional;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function0;

@SuppressWarnings("Convert2Diamond")
public class SellingShop {

    private static final NetworkService NETWORK_SERVICE =  ClientModule.getInstance(NetworkService.class);
    /**
     * Public so ShopHandler can format sell results from the same "mart" strings.
     */
    public static final LocaleService LOCALE_SERVICE = LocaleService.of("mart");
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);

    /**
     * The caller puts the returned window on a stage. The last pack sizes the window to the
     * content and title that were added after the first pack.
     */
    static VisWindow getShop(List<NetworkProtocol.NetworkMessage.ValidSellableItem> items,
                             Bag bag) {
        PBOWindow container = new PBOWindow(ClientModule.getInstance(MapManager.class));
        container.setBackground(UIUtils.getNinePatch("tooltip_green"));
        DialogUtilsKt.applyStyleToNinePatchPopupWindow(container);
        container.pack();
        VisTable root = new VisTable();
        buildContainer(root, items, bag);
        container.add(root);
        container.addTitleInCenter(UIUtils.getLabel("Selling Shop", "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.GOLD), root);
        container.centerWindow();
        container.addCloseButton();
        container.setMovable(true);
        container.pack();
        return container;
    }

    private static void buildContainer(VisTable container,
                                       List<NetworkProtocol.NetworkMessage.ValidSellableItem> items,
                                       Bag bag) {
        // An AtomicInteger serves as a mutable total that the anonymous listeners can update,
        // because a local captured by an inner class must be effectively final.
        AtomicInteger totalMoney = new AtomicInteger(0);
        ScrollPane.ScrollPaneStyle scrollPaneStyle = UIUtils.getDefaultScrollPaneStyle();
        VisTable leftTable = new VisTable();
        leftTable.defaults().pad(4);
        VisTable rightTable = new VisTable();
        rightTable.defaults().pad(4);
        RectangularGridGroup itemButtons = new RectangularGridGroup(57, 66, 6);
        VisTable toSellButtons = new VisTable();
        toSellButtons.defaults().pad(4);
        VisTable bottomTable = new VisTable();
        bottomTable.defaults().pad(4);
        // Only bag items whose id appears among the server entries become entries, each with its
        // own bag quantity. A bag holding the same id in two stacks yields two entries.
        List<SellableBagItem> sellableItems = new ArrayList<>();
        for (Item item : bag.getItems()) {
            boolean sellableItem = false;
            // If the server lists an id twice, the first match is used.
            for (NetworkProtocol.NetworkMessage.ValidSellableItem validSellableItem : items) {
                if (validSellableItem.getItemId() == item.getId()) {
                    sellableItem = true;
                    break;
                }
            }
            if (sellableItem) {
                //inefficient
                Optional<NetworkProtocol.NetworkMessage.ValidSellableItem> found = Optional.empty();
                for (NetworkProtocol.NetworkMessage.ValidSellableItem x : items) {
                    if (x.getItemId() == item.getId()) {
                        found = Optional.of(x);
                        break;
                    }
                }
                // found cannot be empty here, because the first scan already matched this id. For
                // example, a bag stack of id 12 with quantity 5, and a server entry for 12 at
                // price 30, gives the entry (name, 12, 5, 30).
                int price = found.get().getPrice();
                SellableBagItem sellableBagItem = new SellableBagItem(item.getReadableName(), item.getId(), item.getQuantity(), price);
                sellableItems.add(sellableBagItem);
            }
        }
        // Cart rows in the order they were added. The sell button reads this list and clears it.
        List<CartItem> cartItems = new ArrayList<>();
        VisScrollPane leftScrollPane = UIUtils.getBasicScrollPane(itemButtons);
        VisScrollPane rightScrollPane = new VisScrollPane(toSellButtons, scrollPaneStyle);
        UIUtils.applyScrollPaneStyle(rightScrollPane);
        // Besides filling the item grid, this call builds the first bottom table through its final
        // updateBottomTable call.
        buildLeftTable(bottomTable, totalMoney, itemButtons, toSellButtons, sellableItems, rightScrollPane, cartItems);
        leftTable.add(leftScrollPane).height(200).height(200);
        leftScrollPane.layout();
        rightTable.add(rightScrollPane).height(200).height(200);
        rightScrollPane.layout();
        // Two 240-wide columns split by a 2-pixel separator, inside a 500 by 300 area, with the
        // total and sell button centred below.
        VisTable container2 = new VisTable();
        container2.add(leftScrollPane).height(300).width(240);
        container2.add(new Separator()).width(2).expandY().fill();
        container2.add(rightScrollPane).height(300).width(240).row();
        container.add(container2).height(300).width(500).row();
        container.add(bottomTable).center();
    }

    /**
     * Creates one button per entry in sellableItems and adds it to itemButtons. The Ok handler
     * calls this again with the same shared objects, after it removes an emptied entry and clears
     * itemButtons, so the grid is rebuilt from the remaining list.
     */
    private static void buildLeftTable(VisTable bottomTable, AtomicInteger totalMoney, RectangularGridGroup itemButtons, VisTable toSellButtons,
                                 List<SellableBagItem> sellableItems, VisScrollPane rightScollPane, List<CartItem> cartItems) {
        for (SellableBagItem item : sellableItems) {
            SellableItemButton sellableItemButton = new SellableItemButton(item.name,item.id, item.quantity);
            itemButtons.addActor(sellableItemButton);
            sellableItemButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {
                    // Each click builds a new dialog. The quantity field comes from
                    // AltarDialog.getValidationField, given the button's current quantity.
                    VisDialog dialog = new VisDialog(LOCALE_SERVICE.get("sell_title", sellableItemButton.text));
                    dialog.defaults().pad(4f);
                    dialog.addCloseButton();
                    dialog.closeOnEscape();
                    VisTable root = new VisTable();
                    root.add(new VisLabel(LOCALE_SERVICE.get("sold_at_text", item.costPerItem))).row();
                    root.add(new VisLabel(LOCALE_SERVICE.get("current_quantity", sellableItemButton.quantity))).row();
                    VisValidatableTextField cashField = AltarDialog.getValidationField(sellableItemButton.quantity);
                    root.add(cashField).row();
                    VisTextButton ok = new VisTextButton("Ok");
                    root.add(ok);
                    ok.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent changeEvent, Actor actor) {
                            // Invalid input leaves the dialog open and changes nothing.
                            if (cashField.isInputValid()) {
                                int quantity = Integer.parseInt(cashField.getText());
                                // Example: the button shows 10 and the user enters 4. The button
                                // and its entry drop to 6, a cart row "name : 4" is added, and at
                                // a price of 25 the total rises by 100.
                                sellableItemButton.setQuantity(sellableItemButton.quantity - quantity);
                                // keep the remaining quantity for when the grid is rebuilt
                                item.quantity = sellableItemButton.quantity;
                                // At zero, every entry with this id leaves the list and the grid
                                // is rebuilt without it. The rebuild's own updateBottomTable runs
                                // before the new cart item is added, which is why another call
                                // follows below.
                                if (sellableItemButton.quantity == 0) {
                                    Iterator<SellableBagItem> iterator = sellableItems.iterator();
                                    while (iterator.hasNext()) {
                                        SellableBagItem sellableItem = iterator.next();
                                        if (sellableItem.id == sellableItemButton.id) {
                                            iterator.remove();
                                        }
                                    }
                                    itemButtons.clear();
                                    buildLeftTable(bottomTable, totalMoney, itemButtons, toSellButtons, sellableItems, rightScollPane, cartItems);
                                }
                                CartItem cartItem = new CartItem(sellableItemButton.text, sellableItemButton.id, quantity, item.costPerItem * quantity);
                                // The total and the cart row both use costPerItem times the
                                // entered quantity.
                                totalMoney.addAndGet(item.costPerItem * quantity);
                                toSellButtons.add(cartItem).row();
                                // Lays the pane out again so the new row is placed in the scrolled
                                // column.
                                rightScollPane.layout();
                                dialog.remove();
                                cartItems.add(cartItem);
                                updateBottomTable(cartItems, bottomTable, totalMoney);
                            }
                        }
                    });
                    dialog.centerWindow();
                    dialog.add(root);
                    dialog.pack();
                    // The dialog is attached to the stage of the clicked button.
                    sellableItemButton.getStage().addActor(dialog.fadeIn());
                }
            });
        }
        // Refreshes the total label and the sell button so they match the current cart.
        updateBottomTable(cartItems, bottomTable, totalMoney);
    }

    /**
     * Clears and rebuilds the total label and sell button. Pressing sell with an empty cart sends
     * nothing, and the cart is emptied after sending.
     */
    private static void updateBottomTable(List<CartItem> cartItems, VisTable bottomTable, AtomicInteger totalMoney) {
        // Each call throws away the previous label and button, so the table holds only the newest
        // sell button and its listener.
        bottomTable.clear();
        bottomTable.add(new VisLabel(LOCALE_SERVICE.get("cumulative_cost", totalMoney.get())));
        VisTextButton sellButton = new VisTextButton(LOCALE_SERVICE.get("sell"));
        bottomTable.add(sellButton);
        sellButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                // Rows with the same item id merge into one ItemToSell with the quantities summed.
                // Protobuf messages are immutable, so the earlier entry is removed and a new one
                // is added at the end. Example: a cart of [id 5 x2, id 7 x1, id 5 x3] becomes [id
                // 7 x1, id 5 x5].
                if (cartItems.size() > 0) {
                    List<NetworkProtocol.NetworkMessage.ItemToSell> itemsToSell = new ArrayList<>();
                    for (CartItem x : cartItems) {
                        Optional<NetworkProtocol.NetworkMessage.ItemToSell> itemToSell = Optional.empty();
                        for (NetworkProtocol.NetworkMessage.ItemToSell toSell : itemsToSell) {
                            if (toSell.getItemId() == x.id) {
                                itemToSell = Optional.of(toSell);
                                break;
                            }
                        }
                        if (itemToSell.isPresent()) {
                            itemsToSell.remove(itemToSell.get());
                            itemsToSell.add(NetworkProtocol.NetworkMessage.ItemToSell.newBuilder()
                                    .setItemId(x.id)
                                    .setQuantity(x.quantity + itemToSell.get().getQuantity())
                                    .build());
                        } else {
                            itemsToSell.add(NetworkProtocol.NetworkMessage.ItemToSell.newBuilder()
                                    .setItemId(x.id)
                                    .setQuantity(x.quantity)
                                    .build());
                        }
                    }
                    // After sending, only cartItems is emptied; the cart rows and the total label
                    // stay as they are. ShopHandler fades the window out when the sell response
                    // arrives.
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getItemSellRequestMessage(itemsToSell));
                    cartItems.clear();
                }
            }
        });
    }

    /**
     * Bag-derived entry that the grid is built from. quantity is mutable and is written back on
     * each sale, so a rebuilt button starts at the remaining count.
     */
    private static class SellableBagItem {
        private final String name;
        final int id;
        int quantity;
        final int costPerItem;

        private SellableBagItem(String name, int id, int quantity, int costPerItem) {
            this.name = name;
            this.id = id;
            this.quantity = quantity;
            this.costPerItem = costPerItem;
        }
    }

    /**
     * Grid button showing the item through BagDialog's content table. That table reads the
     * quantity through a callback instead of holding a copy.
     */
    static class SellableItemButton extends VisImageButton {
        private final String text;
        private int quantity;
        private final BagDialog.ItemContentRootTable content;
        private final int id;

        public SellableItemButton(final String text, final int id, int quantity) {
            super(BagDialog.Companion.getItemButtonStyle());
            this.text = text;
            this.quantity = quantity;
            content = new BagDialog.ItemContentRootTable(text, id, new Function0<Integer>() {
                @Override
                public Integer invoke() {
                    // Reads the field on each call, so the shown count follows setQuantity.
                    return SellableItemButton.this.quantity;
                }
            });
            add(content);
            this.id = id;
        }

        /**
         * The field is set before the refresh so the text picks up the new value.
         */
        public void setQuantity(int quantity) {
            this.quantity = quantity;
            content.updateQuantityText();
        }
    }

    /**
     * A row in the cart column. The sell button reads id and quantity from it to build the
     * request, and the second label shows what this row earns.
     */
    static class CartItem extends VisTable {

        private final int id;
        private final int quantity;

        CartItem(CharSequence name, int id, int quantity, int totalCost) {
            this.id = id;
            this.quantity = quantity;
            add(new VisLabel(name + " : " + quantity)).row();
            add(new VisLabel(LOCALE_SERVICE.get("total_received", totalCost))).row();
        }
    }
}
