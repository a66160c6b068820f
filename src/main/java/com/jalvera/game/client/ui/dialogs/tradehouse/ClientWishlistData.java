package com.jalvera.game.client.ui.dialogs.tradehouse;

import com.jalvera.common.data.ItemData;
import com.jalvera.common.tradehouse.WishlistStatus;

/**
 * Client-side representation of wishlist data.
 * Used for displaying wishlist information in the UI.
 */
public class ClientWishlistData {
    
    private final long id;
    private final long buyerId;
    private final String buyerName;
    private final int itemId;
    private final ItemData itemData;
    private final int quantity;
    /**
     * Price and budget are int here, unlike the long money totals in the statistics classes, so
     * they hold at most Integer.MAX_VALUE.
     */
    private final int maxPricePerUnit;
    private final int totalBudget;
    private final long createdAt;
    private final long expiresAt;
    /**
     * Status and fulfilledQuantity are the only mutable fields, so the UI can update progress in
     * place without rebuilding the object; all other fields stay fixed.
     */
    private WishlistStatus status;
    private int fulfilledQuantity;
    private final boolean hasMembership;
    
    /**
     * Creates a new ClientWishlistData instance.
     *
     * @param id The wishlist ID
     * @param buyerId The buyer's ID
     * @param buyerName The buyer's name
     * @param itemId The requested item ID
     * @param itemData The requested item data
     * @param quantity The total requested quantity
     * @param maxPricePerUnit The maximum price per unit
     * @param totalBudget The total budget
     * @param createdAt The creation timestamp
     * @param expiresAt The expiration timestamp
     * @param status The wishlist status
     * @param fulfilledQuantity The quantity fulfilled so far
     * @param hasMembership Whether the buyer has active membership
     */
    public ClientWishlistData(long id, long buyerId, String buyerName, int itemId, 
                             ItemData itemData, int quantity, int maxPricePerUnit, 
                             int totalBudget, long createdAt, long expiresAt, 
                             WishlistStatus status, int fulfilledQuantity, boolean hasMembership) {
        // No field is validated; buyerName, itemData and status are stored even when null, and
        // fulfilledQuantity is not checked against quantity.
        this.id = id;
        this.buyerId = buyerId;
        this.buyerName = buyerName;
        this.itemId = itemId;
        this.itemData = itemData;
        this.quantity = quantity;
        this.maxPricePerUnit = maxPricePerUnit;
        this.totalBudget = totalBudget;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.status = status;
        this.fulfilledQuantity = fulfilledQuantity;
        this.hasMembership = hasMembership;
    }
    
    /**
     * Gets the wishlist ID.
     *
     * @return The wishlist ID
     */
    public long getId() {
        return id;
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
     * Gets the requested item ID.
     *
     * @return The requested item ID
     */
    public int getItemId() {
        return itemId;
    }
    
    /**
     * Gets the requested item data.
     *
     * @return The requested item data
     */
    public ItemData getItemData() {
        return itemData;
    }
    
    /**
     * Gets the total requested quantity.
     *
     * @return The total requested quantity
     */
    public int getQuantity() {
        return quantity;
    }
    
    /**
     * Gets the maximum price per unit.
     *
     * @return The maximum price per unit
     */
    public int getMaxPricePerUnit() {
        return maxPricePerUnit;
    }
    
    /**
     * Gets the total budget.
     *
     * @return The total budget
     */
    public int getTotalBudget() {
        return totalBudget;
    }
    
    /**
     * Gets the creation timestamp.
     *
     * @return The creation timestamp
     */
    public long getCreatedAt() {
        return createdAt;
    }
    
    /**
     * Gets the expiration timestamp.
     *
     * @return The expiration timestamp
     */
    public long getExpiresAt() {
        return expiresAt;
    }
    
    /**
     * Gets the wishlist status.
     *
     * @return The wishlist status
     */
    public WishlistStatus getStatus() {
        return status;
    }
    
    /**
     * Gets the quantity fulfilled so far.
     *
     * @return The quantity fulfilled so far
     */
    public int getFulfilledQuantity() {
        return fulfilledQuantity;
    }
    
    /**
     * Checks if the buyer has active membership.
     *
     * @return true if the buyer has active membership, false otherwise
     */
    public boolean hasMembership() {
        return hasMembership;
    }
    
    /**
     * Updates the wishlist status.
     *
     * @param status The new status
     */
    public void setStatus(WishlistStatus status) {
        // The new status is not checked against the current one, so any transition, including back
        // to an earlier state, is accepted.
        this.status = status;
    }
    
    /**
     * Updates the fulfilled quantity.
     *
     * @param fulfilledQuantity The new fulfilled quantity
     */
    public void setFulfilledQuantity(int fulfilledQuantity) {
        // The value is not clamped, so it may exceed quantity or be negative; callers that show
        // progress must bound it themselves.
        this.fulfilledQuantity = fulfilledQuantity;
    }
}
