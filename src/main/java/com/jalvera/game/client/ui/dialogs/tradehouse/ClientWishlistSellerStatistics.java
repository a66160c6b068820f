package com.jalvera.game.client.ui.dialogs.tradehouse;

/**
 * Client-side representation of seller statistics from the wishlist system.
 * Contains aggregated statistics about the user's selling activity.
 */
public class ClientWishlistSellerStatistics {
    
    /**
     * All fields are final, so an instance is a fixed snapshot of seller totals.
     */
    private final int totalFulfilled;
    private final int totalItemsSold;
    private final long totalMoneyEarned;
    /**
     * The name may be null or empty when there is no recorded sale; check hasMostProfitableSale()
     * before showing it or the price.
     */
    private final String mostProfitableItemName;
    private final int mostProfitableItemPrice;
    
    /**
     * Creates a new ClientWishlistSellerStatistics instance.
     *
     * @param totalFulfilled The total number of wishlists fulfilled
     * @param totalItemsSold The total number of items sold
     * @param totalMoneyEarned The total amount of money earned
     * @param mostProfitableItemName The name of the most profitable item sold
     * @param mostProfitableItemPrice The price of the most profitable item sold
     */
    public ClientWishlistSellerStatistics(int totalFulfilled, int totalItemsSold, 
                                         long totalMoneyEarned, String mostProfitableItemName, 
                                         int mostProfitableItemPrice) {
        // Nothing is validated; a null name is accepted and later reported as no sale by
        // hasMostProfitableSale().
        this.totalFulfilled = totalFulfilled;
        this.totalItemsSold = totalItemsSold;
        this.totalMoneyEarned = totalMoneyEarned;
        this.mostProfitableItemName = mostProfitableItemName;
        this.mostProfitableItemPrice = mostProfitableItemPrice;
    }
    
    /**
     * Gets the total number of wishlists fulfilled.
     *
     * @return The total number of wishlists fulfilled
     */
    public int getTotalFulfilled() {
        return totalFulfilled;
    }
    
    /**
     * Gets the total number of items sold.
     *
     * @return The total number of items sold
     */
    public int getTotalItemsSold() {
        return totalItemsSold;
    }
    
    /**
     * Gets the total amount of money earned.
     *
     * @return The total amount of money earned
     */
    public long getTotalMoneyEarned() {
        return totalMoneyEarned;
    }
    
    /**
     * Gets the name of the most profitable item sold.
     *
     * @return The name of the most profitable item sold
     */
    public String getMostProfitableItemName() {
        return mostProfitableItemName;
    }
    
    /**
     * Gets the price of the most profitable item sold.
     *
     * @return The price of the most profitable item sold
     */
    public int getMostProfitableItemPrice() {
        return mostProfitableItemPrice;
    }
    
    /**
     * Checks if a most profitable item name is present.
     *
     * @return true if the most profitable item name is non-null and non-empty, false otherwise
     */
    public boolean hasMostProfitableSale() {
        // The null check comes first so isEmpty() is never called on null; an empty string counts
        // the same as null.
        return mostProfitableItemName != null && !mostProfitableItemName.isEmpty();
    }
}
