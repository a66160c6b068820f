/*
 * Wraps one java.util.Random per instance to offer bounded integers, coin tosses, doubles and
 * random picks from collections. Every method draws from that same generator, so bounds follow
 * Random.nextInt, which rejects a bound of zero or less.
 */
package com.jalvera.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

public class RandomUtils {

    private final Random random;

    public RandomUtils() {
        this.random = new Random();
    }

    /**
     * Shifts nextInt's 0 to n-1 range up by one, e.g. 6 gives 1 to 6.
     */
    public int getRandomIntIncludingUpperBoundExcludingZero(int includedUpperBound) {
        return random.nextInt(includedUpperBound) + 1;
    }

    public int getRandomIntExcludingUpperBoundIncludingZero(int bound) {
        return random.nextInt(bound);
    }

    /**
     * With lower 3 and upper 5, nextInt(3) gives 0 to 2, and adding 3 yields 3 to 5; upper below
     * lower throws.
     */
    public int getBetweenRangeInclusive(int lower, int upper) {
        return random.nextInt(upper - lower + 1) + lower;
    }

    public CoinTossResult toss() {
        return random.nextInt(2) == 0 ? CoinTossResult.HEADS : CoinTossResult.TAILS;
    }

    public double getDouble() {
        return random.nextDouble();
    }

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }

    /**
     * Keeps drawing until limit distinct values appear, so limit must not exceed
     * excludedUpperBound minus lowerBound or the stream does not finish.
     */
    public Set<Integer> getDistinctWithinRange(int lowerBound, int excludedUpperBound, int limit) {
        return random.ints(lowerBound, excludedUpperBound).distinct().limit(limit).boxed().collect(Collectors.toSet());
    }

    public <T> T getRandomElement(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) {
            throw new IllegalArgumentException("Collection must not be null or empty.");
        }

        int size = collection.size();
        int itemIndex = this.nextInt(size);

        // Walks the iteration order to the chosen position, which works for any Collection without
        // index access.
        int currentIndex = 0;
        for (T item : collection) {
            if (currentIndex == itemIndex) {
                return item;
            }
            currentIndex++;
        }

        // Should never reach this point
        throw new AssertionError("Should not reach this point");
    }

    public <T> Set<T> getNonDuplicatedRandomElements(Set<T> collection, int uniques) {
        if (uniques > collection.size()) {
            throw new IllegalArgumentException("uniques cannot be greater than the number of unique elements in the collection.");
        }

        // Removing each pick from the list prevents repeats; e.g. picking 2 from {a, b, c} draws
        // from 3 elements, then from 2.
        List<T> availableElements = new ArrayList<>(collection); // Copy set to list
        Set<T> resultSet = new HashSet<>(uniques); // Create a new set for the result

        // Pick 'uniques' number of random elements
        for (int i = 0; i < uniques; i++) {
            int randomIndex = random.nextInt(availableElements.size()); // Get a random index
            T selectedElement = availableElements.remove(randomIndex); // Remove and get element at randomIndex
            resultSet.add(selectedElement); // Add to the result set
        }

        return resultSet;
    }

    public enum CoinTossResult {
        HEADS, TAILS
    }
}
