/*
 * Turns server shop messages into shop windows, and shop actions into outgoing TCP requests, for
 * one player. showMart and showItemCurrencyShop convert incoming item lists into ModernShopDialog
 * entries. They attach a purchase callback that builds an ItemMessage list and sends a purchase
 * request keyed by mart id, or by NPC and map id. The open dialog is kept in modernShopDialog
 * until its closing action resets it, and the update methods do nothing while that field is null.
 * showSellingShop opens the SellingShop window and keeps it, so
 * handleItemSellRequestResponseMessage can fade it out before posting the result to chat.
 */
package com.jalvera.game.client.ui.dialogs.shop;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog;
import com.jalvera.game.client.util.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("Convert2MethodRef")
public class ShopHandler {

    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);

    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);

    /**
     * Chat window that receives the sell result messages.
     */
    private static final ChatDialog CHAT_DIALOG = ClientModule.getInstance(ChatDialog.class);

    /**
     * Assigned only in the InGameCurrencyShop branches.
     */
    private InGameCurrencyShop inGameCurrencyShop;
    
    /**
     * The open modern shop, or null when none is open. Each show call replaces it, and the
     * dialog's closing action clears it.
     */
    public ModernShopDialog modernShopDialog;

    /**
     * Window from showSellingShop, cleared when a sell response arrives.
     */
    private VisWindow sellingShopDialog;
    
    /**
     * Passed into each ModernShopDialog, and the source of the bag for the selling shop.
     */
    private final OurPlayer ourPlayer;
    
    @SuppressWarnings("WeakerAccess")
    public ShopHandler(OurPlayer ourPlayer) {
        this.ourPlayer = ourPlayer;
    }
    
    /**
     * Forwards the new currency total to the open modern shop. When no shop is open, the value is
     * dropped.
     */
    public void updateShopAfterPurchase(int newCurrencyAmount) {
        if (modernShopDialog != null) {
            modernShopDialog.updateCurrency(newCurrencyAmount);
        }
    }
    
    public void refreshShopDisplay() {
        if (modernShopDialog != null) {
            modernShopDialog.refreshItemGrid();
        }
    }

    public void showMart(NetworkProtocol.NetworkMessage.MartInitMessage martInitMessage,
                         Stage stage, MapManager mapManager, int money) {
        // The flag is a local constant set to true, so showModernMart is the branch that runs.
        boolean useModernShop = true;
        
        if (useModernShop) {
            showModernMart(martInitMessage, stage, mapManager, money);
        } else {
            // Builds InGameCurrencyShop entries from price, binds the mart-id consumer and fades
            // the window onto the stage.
            List<InGameCurrencyShop.InGameCurrencyShopItem> items = new ArrayList<>();
            for (NetworkProtocol.NetworkMessage.MartItem martItem : martInitMessage.getMartItemsList()) {
                InGameCurrencyShop.InGameCurrencyShopItem inGameCurrencyShopItem = getInGameCurrencyShopItem(martItem);
                items.add(inGameCurrencyShopItem);
            }

            inGameCurrencyShop = new InGameCurrencyShop("In Game Shop", items, mapManager,
                    getPurchaseRequestItemMartConsumer(martInitMessage.getMartId(), mapManager), money, stage);
            stage.addActor(inGameCurrencyShop.getContainerWindows().fadeIn());
        }
    }

    /**
     * Mart items map to ShopItem by id and price. The identifier carries only the mart id, leaving
     * NPC and map id null.
     */
    private void showModernMart(NetworkProtocol.NetworkMessage.MartInitMessage martInitMessage,
                               Stage stage, MapManager mapManager, int money) {
        List<ModernShopDialog.ShopItem> shopItems = new ArrayList<>();
        for (NetworkProtocol.NetworkMessage.MartItem martItem : martInitMessage.getMartItemsList()) {
            shopItems.add(new ModernShopDialog.ShopItem(
                martItem.getItemId(),
                martItem.getPrice()
            ));
        }

        ModernShopDialog.ShopIdentifier shopId = new ModernShopDialog.ShopIdentifier(
            martInitMessage.getMartId(),
            null,
            null
        );

        // Runs with the selected items: each becomes an ItemMessage with its id and quantity, and
        // all go out in one request tagged with the mart id. The map manager is then told a dialog
        // is shown. An empty set still sends a request with no items.
        kotlin.jvm.functions.Function1<Set<ModernShopDialog.PurchaseItem>, kotlin.Unit> purchaseCallback = 
            new kotlin.jvm.functions.Function1<Set<ModernShopDialog.PurchaseItem>, kotlin.Unit>() {
            @Override
            public kotlin.Unit invoke(Set<ModernShopDialog.PurchaseItem> purchaseItems) {
                List<NetworkProtocol.NetworkMessage.ItemMessage> itemsToBuy = new ArrayList<>();
                for (ModernShopDialog.PurchaseItem item : purchaseItems) {
                    NetworkProtocol.NetworkMessage.ItemMessage itemMessage = 
                        NetworkProtocol.NetworkMessage.ItemMessage.newBuilder()
                            .setItemId(item.getItemId())
                            .setQuantity(item.getQuantity())
                            .build();
                    itemsToBuy.add(itemMessage);
                }
                
                NETWORK_SERVICE.sendTcp(
                    MESSAGE_FACTORY.getItemPurchaseRequestMessage(itemsToBuy, martInitMessage.getMartId())
                );
                mapManager.dialogShown(true);
                return kotlin.Unit.INSTANCE;
            }
        };

        // STANDARD_MART with no currency item id. The player's money is the starting balance.
        modernShopDialog = new ModernShopDialog(
            "Shop",
            shopItems,
            mapManager,
            purchaseCallback,
            money,
            stage,
            ModernShopDialog.ShopType.STANDARD_MART,
            shopId,
            ourPlayer,
            null
        );
        
        // Clears the field when this dialog closes, so later update and refresh calls skip it.
        modernShopDialog.addClosingAction(new Runnable() {
            @Override
            public void run() {
                modernShopDialog = null;
            }
        });
    }

    /**
     * Multi-currency variant: cost stands in for price, and the identifier holds NPC and map id
     * with no mart id. The balance comes from totalInPlayerBag, and the currency item id is passed
     * last.
     */
    private void showModernCurrencyShop(NetworkProtocol.NetworkMessage.MultiCurrencyShopInitMessage shopInitMessage,
                                       Stage stage, MapManager mapManager) {
        List<ModernShopDialog.ShopItem> shopItems = new ArrayList<>();
        for (NetworkProtocol.NetworkMessage.CurrencyShopItem currencyItem : shopInitMessage.getItemsList()) {
            shopItems.add(new ModernShopDialog.ShopItem(
                currencyItem.getItemId(),
                currencyItem.getCost()
            ));
        }

        ModernShopDialog.ShopIdentifier shopId = new ModernShopDialog.ShopIdentifier(
            null,
            shopInitMessage.getNpcId(),
            shopInitMessage.getMapId()
        );

        kotlin.jvm.functions.Function1<Set<ModernShopDialog.PurchaseItem>, kotlin.Unit> purchaseCallback = 
            new kotlin.jvm.functions.Function1<Set<ModernShopDialog.PurchaseItem>, kotlin.Unit>() {
            @Override
            public kotlin.Unit invoke(Set<ModernShopDialog.PurchaseItem> purchaseItems) {
                List<NetworkProtocol.NetworkMessage.ItemMessage> itemsToBuy = new ArrayList<>();
                for (ModernShopDialog.PurchaseItem item : purchaseItems) {
                    NetworkProtocol.NetworkMessage.ItemMessage itemMessage = 
                        NetworkProtocol.NetworkMessage.ItemMessage.newBuilder()
                            .setItemId(item.getItemId())
                            .setQuantity(item.getQuantity())
                            .build();
                    itemsToBuy.add(itemMessage);
                }
                
                // Same item conversion as the mart callback, but the request is keyed by NPC and
                // map id instead of mart id.
                NETWORK_SERVICE.sendTcp(
                    MESSAGE_FACTORY.getItemPurchaseRequestMessage(itemsToBuy, shopInitMessage.getNpcId(), shopInitMessage.getMapId())
                );
                mapManager.dialogShown(true);
                return kotlin.Unit.INSTANCE;
            }
        };

        modernShopDialog = new ModernShopDialog(
            shopInitMessage.getShopname(),
            shopItems,
            mapManager,
            purchaseCallback,
            shopInitMessage.getTotalInPlayerBag(),
            stage,
            ModernShopDialog.ShopType.MULTI_CURRENCY,
            shopId,
            ourPlayer,
            shopInitMessage.getCurrencyItemId()
        );
        
        modernShopDialog.addClosingAction(new Runnable() {
            @Override
            public void run() {
                modernShopDialog = null;
            }
        });
    }

    /**
     * Uses the same constant-flag pattern as showMart, with the legacy shop in the false branch.
     */
    public void showItemCurrencyShop(NetworkProtocol.NetworkMessage.MultiCurrencyShopInitMessage itemCurrencyShopInitMessage,
                                     Stage stage, MapManager mapManager) {
        boolean useModernShop = true; // false switches to InGameCurrencyShop
        
        if (useModernShop) {
            showModernCurrencyShop(itemCurrencyShopInitMessage, stage, mapManager);
        } else {
            List<InGameCurrencyShop.InGameCurrencyShopItem> items = new ArrayList<>();
            for (NetworkProtocol.NetworkMessage.CurrencyShopItem currencyShopItem : itemCurrencyShopInitMessage.getItemsList()) {
                InGameCurrencyShop.InGameCurrencyShopItem inGameCurrencyShopItem = getInGameCurrencyShopItem(currencyShopItem);
                items.add(inGameCurrencyShopItem);
            }

            inGameCurrencyShop = new InGameCurrencyShop(itemCurrencyShopInitMessage.getShopname(), items, mapManager,
                    getCurrencyShopConsumer(itemCurrencyShopInitMessage.getNpcId(), itemCurrencyShopInitMessage.getMapId(), mapManager),
                    itemCurrencyShopInitMessage.getTotalInPlayerBag(), stage);
            stage.addActor(inGameCurrencyShop.getContainerWindows().fadeIn());
        }
    }

    /**
     * The two legacy consumers share getItemsToBuy and differ only in which request overload they
     * call.
     */
    private Consumer<Set<InGameCurrencyShop.PurchaseRequestItem>> getCurrencyShopConsumer(int npcId, int mapId, MapManager mapManager){
        return purchasedItems -> {
            List<NetworkProtocol.NetworkMessage.ItemMessage> itemsToBuy = getItemsToBuy(mapManager, purchasedItems);
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getItemPurchaseRequestMessage(itemsToBuy, npcId, mapId));
        };
    }

    private Consumer<Set<InGameCurrencyShop.PurchaseRequestItem>> getPurchaseRequestItemMartConsumer(int martId, MapManager mapManager) {
        return purchasedItems -> {
            List<NetworkProtocol.NetworkMessage.ItemMessage> itemsToBuy = getItemsToBuy(mapManager, purchasedItems);
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getItemPurchaseRequestMessage(itemsToBuy, martId));
        };
    }

    /**
     * Besides building the list, this marks a dialog as shown on the map manager, as the modern
     * callbacks do. Each quantity is read from its holder at purchase time.
     */
    private List<NetworkProtocol.NetworkMessage.ItemMessage> getItemsToBuy(MapManager mapManager, Set<InGameCurrencyShop.PurchaseRequestItem> purchasedItems) {
        List<NetworkProtocol.NetworkMessage.ItemMessage> itemsToBuy = new ArrayList<>();
        for (InGameCurrencyShop.PurchaseRequestItem purchaseRequestItem : purchasedItems) {
            NetworkProtocol.NetworkMessage.ItemMessage build = NetworkProtocol.NetworkMessage.ItemMessage.newBuilder()
                    .setItemId(purchaseRequestItem.itemId)
                    .setQuantity(purchaseRequestItem.quantity.get())
                    .build();
            itemsToBuy.add(build);
        }
        mapManager.dialogShown(true);
        return itemsToBuy;
    }

    /**
     * The two overloads map price and cost onto the same item type.
     */
    private InGameCurrencyShop.InGameCurrencyShopItem getInGameCurrencyShopItem(NetworkProtocol.NetworkMessage.MartItem x) {
        return new InGameCurrencyShop.InGameCurrencyShopItem(x.getItemId(), x.getPrice());
    }

    private InGameCurrencyShop.InGameCurrencyShopItem getInGameCurrencyShopItem(NetworkProtocol.NetworkMessage.CurrencyShopItem x) {
        return new InGameCurrencyShop.InGameCurrencyShopItem(x.getItemId(), x.getCost());
    }

    /**
     * Keeps the window so a later sell response can close it. Opening another selling shop
     * overwrites the reference.
     */
    public void showSellingShop(Stage stage, NetworkProtocol.NetworkMessage.BuyerNpcInfo message) {
        sellingShopDialog = SellingShop.getShop(message.getSellableItemsList(), ourPlayer.getBag());
        stage.addActor(sellingShopDialog.fadeIn());
    }

    /**
     * Fades out the selling window if one is still held, then reports. On approval the chat
     * message includes the money made. With no window held, only the chat message is posted.
     */
    public void handleItemSellRequestResponseMessage(NetworkProtocol.NetworkMessage.SellItemRequestResponse message) {
        if (sellingShopDialog != null) {
            sellingShopDialog.fadeOut();
            sellingShopDialog = null;
        }
        if (message.getApproved()) {
            CHAT_DIALOG.addSystemMessage(SellingShop.LOCALE_SERVICE.get("sell_success", message.getMoneyMade()));
        } else {
            CHAT_DIALOG.addSystemMessage(SellingShop.LOCALE_SERVICE.get("sell_failure"));
        }
    }
}
