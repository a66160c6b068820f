/*
 * Singleton list loader whose element type pairs an item id with a happiness reduction; main
 * builds a loader and prints what get returns.
 */
package com.jalvera.common.data;

import java.io.IOException;
import java.util.List;

import javax.inject.Singleton;

@Singleton
public class HappinessReducingItemDataLoader implements ListDataLoader<HappinessReducingItemDataLoader.HappinessReducingItem> {

    @Override
    public List<HappinessReducingItem> get() throws IOException {
        return null;
    }

    /**
     * Immutable pair; the one constructor takes only the item id and fixes happinessToReduce at 0.
     */
    static class HappinessReducingItem {
        private final int itemId;
        private final int happinessToReduce;

        HappinessReducingItem(int itemId) {
            this.itemId = itemId;
            this.happinessToReduce = 0;
        }

        public int getItemId() {
            return itemId;
        }

        public int getHappinessToReduce() {
            return happinessToReduce;
        }

        /**
         * Prints both fields, e.g. HappinessReducingItem{itemId=5, happinessToReduce=0}.
         */
        @Override
        public String toString() {
            return "HappinessReducingItem{" +
                    "itemId=" + itemId +
                    ", happinessToReduce=" + happinessToReduce +
                    '}';
        }
    }

    /**
     * Runs outside dependency injection by calling the constructor directly.
     */
    public static void main(String[] args) throws IOException {
        HappinessReducingItemDataLoader loader = new HappinessReducingItemDataLoader();
        System.out.println(loader.get());
    }
}
