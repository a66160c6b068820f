package com.jalvera.game.client.ui.dialogs.tradehouse;

/**
 * Client-side representation of combined wishlist statistics.
 * Contains both buyer and seller statistics for display in the UI.
 */
public class ClientWishlistStatistics {
    
    // Buyer statistics
    private final int totalCreated;
    /**
     * totalFulfilled counts the user's wishlists fulfilled as a buyer; fulfillments as a seller
     * are kept apart in totalFulfilledAsSeller.
     */
    private final int totalFulfilled;
    private final int totalCancelled;
    private final int totalExpired;
    private final long totalMoneySpent;
    private final long totalMoneyRefunded;
    
    // Seller statistics
    private final long totalMoneyEarned;
    /**
     * This count is zero whenever the seven-argument constructor was used, so zero here can mean
     * either no sales or no data supplied.
     */
    private final int totalFulfilledAsSeller;
    
    /**
     * Creates a new ClientWishlistStatistics instance.
     *
     * @param totalCreated The total number of wishlists created
     * @param totalFulfilled The total number of wishlists fulfilled as a buyer
     * @param totalCancelled The total number of wishlists cancelled
     * @param totalExpired The total number of wishlists that expired
     * @param totalMoneySpent The total amount of money spent
     * @param totalMoneyRefunded The total amount of money refunded
     * @param totalMoneyEarned The total amount of money earned as a seller
     */
    public ClientWishlistStatistics(int totalCreated, int totalFulfilled, 
                                   int totalCancelled, int totalExpired, 
                                   long totalMoneySpent, long totalMoneyRefunded,
                                   long totalMoneyEarned) {
        // The shorter form chains to the full constructor with totalFulfilledAsSeller set to 0, so
        // every field is still assigned once through a single path.
        this(totalCreated, totalFulfilled, totalCancelled, totalExpired, 
             totalMoneySpent, totalMoneyRefunded, totalMoneyEarned, 0);
    }
    
    /**
     * Creates a new ClientWishlistStatistics instance with seller statistics.
     *
     * @param totalCreated The total number of wishlists created
     * @param totalFulfilled The total number of wishlists fulfilled as a buyer
     * @param totalCancelled The total number of wishlists cancelled
     * @param totalExpired The total number of wishlists that expired
     * @param totalMoneySpent The total amount of money spent
     * @param totalMoneyRefunded The total amount of money refunded
     * @param totalMoneyEarned The total amount of money earned as a seller
     * @param totalFulfilledAsSeller The total number of wishlists fulfilled as a seller
     */
    public ClientWishlistStatistics(int totalCreated, int totalFulfilled, 
                                   int totalCancelled, int totalExpired, 
                                   long totalMoneySpent, long totalMoneyRefunded,
                                   long totalMoneyEarned, int totalFulfilledAsSeller) {
        // Values are copied as given with no cross-checks; for example, totalCreated is not
        // required to be at least the sum of fulfilled, cancelled and expired.
        this.totalCreated = totalCreated;
        this.totalFulfilled = totalFulfilled;
        this.totalCancelled = totalCancelled;
        this.totalExpired = totalExpired;
        this.totalMoneySpent = totalMoneySpent;
        this.totalMoneyRefunded = totalMoneyRefunded;
        this.totalMoneyEarned = totalMoneyEarned;
        this.totalFulfilledAsSeller = totalFulfilledAsSeller;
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
     * Gets the total number of wishlists fulfilled as a buyer.
     *
     * @return The total number of wishlists fulfilled as a buyer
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
    
    /**
     * Gets the total amount of money earned as a seller.
     *
     * @return The total amount of money earned
     */
    public long getTotalMoneyEarned() {
        return totalMoneyEarned;
    }
    
    /**
     * Gets the total number of wishlists fulfilled as a seller.
     *
     * @return The total number of wishlists fulfilled as a seller
     */
    public int getTotalFulfilledAsSeller() {
        return totalFulfilledAsSeller;
    }
}
