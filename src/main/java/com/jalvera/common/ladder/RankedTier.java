/*
 * Three ranked tiers, declared in the order gold, silver, bronze.
 */
package com.jalvera.common.ladder;

public enum RankedTier {
    GOLD, SILVER, BRONZE;
}
