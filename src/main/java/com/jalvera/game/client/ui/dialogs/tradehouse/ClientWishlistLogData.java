package com.jalvera.game.client.ui.dialogs.tradehouse;

import com.jalvera.common.data.ItemData;
import com.jalvera.common.tradehouse.WishlistActionType;

/**
 * Client-side representation of wishlist log data.
 * Contains information about wishlist-related actions for display in the UI.
 */
public class ClientWishlistLogData {
    
    private final long wishlistId;
    private final long buyerId;
    private final String buyerName;
    /**
     * sellerId is a boxed Long so it can be null when the action has no seller; unboxing it
     * without a null check throws NullPointerException.
     */
    private final Long sellerId;
    private final String sellerName;
    private final int itemId;
    private final String itemName;
    private final ItemData itemData;
    private final int quantity;
    private final int pricePerUnit;
    private final int totalPrice;
    private final WishlistActionType actionType;
    private final long actionTimestamp;
    /**
     * refundAmount is a plain int, so an entry with no refund carries whatever the creator passed,
     * commonly zero, rather than null.
     */
    private final int refundAmount;
    private final String notes;
    
    /**
     * Creates a new ClientWishlistLogData instance.
     *
     * @param wishlistId The wishlist ID
     * @param buyerId The buyer's ID
     * @param buyerName The buyer's name
     * @param sellerId The seller's ID (may be null)
     * @param sellerName The seller's name (may be null)
     * @param itemId The item ID
     * @param itemName The item name
     * @param itemData The item data
     * @param quantity The quantity
     * @param pricePerUnit The price per unit
     * @param totalPrice The total price
     * @param actionType The action type
     * @param actionTimestamp The action timestamp
     * @param refundAmount The refund amount
     * @param notes Additional notes about the action
     */
    public ClientWishlistLogData(long wishlistId, long buyerId, String buyerName, 
                                Long sellerId, String sellerName, int itemId, 
                                String itemName, ItemData itemData, int quantity, 
                                int pricePerUnit, int totalPrice, WishlistActionType actionType, 
                                long actionTimestamp, int refundAmount, String notes) {
        // All values are stored as given; totalPrice is not recomputed from quantity times
        // pricePerUnit, so the two can disagree.
        this.wishlistId = wishlistId;
        this.buyerId = buyerId;
        this.buyerName = buyerName;
        this.sellerId = sellerId;
        this.sellerName = sellerName;
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemData = itemData;
        this.quantity = quantity;
        this.pricePerUnit = pricePerUnit;
        this.totalPrice = totalPrice;
        this.actionType = actionType;
        this.actionTimestamp = actionTimestamp;
        this.refundAmount = refundAmount;
        this.notes = notes;
    }
    
    /**
     * Gets the wishlist ID.
     *
     * @return The wishlist ID
     */
    public long getWishlistId() {
        return wishlistId;
    }
    
    /**
     * Gets the buyer's ID.
     *
     * @return The buyer's ID
     */
    public long getBuyerId() {
        return buyerId;
    }
    
    /**
     * Gets the buyer's name.
     *
     * @return The buyer's name
     */
    public String getBuyerName() {
        return buyerName;
    }
    
    /**
     * Gets the seller's ID if applicable.
     *
     * @return The seller's ID or null if not applicable
     */
    public Long getSellerId() {
        return sellerId;
    }
    
    /**
     * Gets the seller's name if applicable.
     *
     * @return The seller's name or null if not applicable
     */
    public String getSellerName() {
        return sellerName;
    }
    
    /**
     * Gets the item ID.
     *
     * @return The item ID
     */
    public int getItemId() {
        return itemId;
    }
    
    /**
     * Gets the item name.
     *
     * @return The item name
     */
    public String getItemName() {
        return itemName;
    }
    
    /**
     * Gets the item data.
     *
     * @return The item data
     */
    public ItemData getItemData() {
        return itemData;
    }
    
    /**
     * Gets the quantity.
     *
     * @return The quantity
     */
    public int getQuantity() {
        return quantity;
    }
    
    /**
     * Gets the price per unit.
     *
     * @return The price per unit
     */
    public int getPricePerUnit() {
        return pricePerUnit;
    }
    
    /**
     * Gets the total price.
     *
     * @return The total price
     */
    public int getTotalPrice() {
        return totalPrice;
    }
    
    /**
     * Gets the action type.
     *
     * @return The action type
     */
    public WishlistActionType getActionType() {
        return actionType;
    }
    
    /**
     * Gets the action timestamp.
     *
     * @return The action timestamp
     */
    public long getActionTimestamp() {
        return actionTimestamp;
    }
    
    /**
     * Gets the refund amount.
     *
     * @return The refund amount
     */
    public int getRefundAmount() {
        return refundAmount;
    }
    
    /**
     * Gets additional notes about the action.
     *
     * @return Additional notes
     */
    public String getNotes() {
        return notes;
    }
    
    /**
     * Checks if this log entry represents a fulfillment action.
     *
     * @return true if this is a fulfillment action, false otherwise
     */
    public boolean isFulfillment() {
        // Both full and partial fulfillment count here, so callers filtering on this see partial
        // sales too; a new fulfillment-like action type must be added to this check.
        return actionType == WishlistActionType.FULFILLED || 
               actionType == WishlistActionType.PARTIALLY_FULFILLED;
    }
    
    /**
     * Checks if this log entry has a seller.
     *
     * @return true if this entry has a seller, false otherwise
     */
    public boolean hasSeller() {
        // A seller ID of zero or below counts as no seller, as does null, so hasSeller() is false
        // for 0L even though getSellerId() returns a non-null value.
        return sellerId != null && sellerId > 0;
    }
}
