package com.jalvera.game.client.ui.dialogs.tradehouse;

/**
 * Client-side representation of buyer statistics from the wishlist system.
 * Contains aggregated statistics about the user's purchasing activity.
 */
public class ClientWishlistBuyerStatistics {
    
    /**
     * Every field is final and set once in the constructor, so an instance is an immutable
     * snapshot; new totals mean building a new object.
     */
    private final int totalCreated;
    private final int totalFulfilled;
    private final int totalCancelled;
    private final int totalExpired;
    /**
     * Money totals are long while the counts are int, so large lifetime sums are kept without int
     * overflow.
     */
    private final long totalMoneySpent;
    private final long totalMoneyRefunded;
    
    /**
     * Creates a new ClientWishlistBuyerStatistics instance.
     *
     * @param totalCreated The total number of wishlists created
     * @param totalFulfilled The total number of wishlists fulfilled
     * @param totalCancelled The total number of wishlists cancelled
     * @param totalExpired The total number of wishlists that expired
     * @param totalMoneySpent The total amount of money spent
     * @param totalMoneyRefunded The total amount of money refunded
     */
    public ClientWishlistBuyerStatistics(int totalCreated, int totalFulfilled, 
                                       int totalCancelled, int totalExpired, 
                                       long totalMoneySpent, long totalMoneyRefunded) {
        // Values are stored as given with no range checks; negative counts or sums pass through
        // unchanged.
        this.totalCreated = totalCreated;
        this.totalFulfilled = totalFulfilled;
        this.totalCancelled = totalCancelled;
        this.totalExpired = totalExpired;
        this.totalMoneySpent = totalMoneySpent;
        this.totalMoneyRefunded = totalMoneyRefunded;
    }
    
    /**
     * Gets the total number of wishlists created.
     *
     * @return The total number of wishlists created
     */
    public int getTotalCreated() {
        return totalCreated;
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
     * Gets the total number of wishlists cancelled.
     *
     * @return The total number of wishlists cancelled
     */
    public int getTotalCancelled() {
        return totalCancelled;
    }
    
    /**
     * Gets the total number of wishlists that expired.
     *
     * @return The total number of wishlists that expired
     */
    public int getTotalExpired() {
        return totalExpired;
    }
    
    /**
     * Gets the total amount of money spent.
     *
     * @return The total amount of money spent
     */
    public long getTotalMoneySpent() {
        return totalMoneySpent;
    }
    
    /**
     * Gets the total amount of money refunded.
     *
     * @return The total amount of money refunded
     */
    public long getTotalMoneyRefunded() {
        return totalMoneyRefunded;
    }
}
