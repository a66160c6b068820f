/*
 * Describes one item for search: it reports itself as an ITEM searchable and precomputes a
 * readable name that differs from the raw name only for machines.
 */
package com.jalvera.common.data;

public class ItemData implements Searchable {
    private final int itemId;
    private final String name;
    private final ItemType category;
    private final String description;
    private final DonatorShopItemType donatorShopItemType;
    private final String readableName;

    public ItemData(final int itemId, final String name, final ItemType category, final String description,
                    final DonatorShopItemType donatorShopItemType) {
        this.itemId = itemId;
        this.name = name;
        this.category = category;
        this.description = description;
        this.donatorShopItemType = donatorShopItemType;
        // Set last, after category, name and description, since createReadableName reads those
        // fields.
        this.readableName = createReadableName();
    }

    /**
     * For MACHINES, name "TM10" with description "Strike" gives "TM10 Strike", while "HM01" stays
     * "HM01"; other categories return the name unchanged. A machine needs a non-null name.
     */
    private String createReadableName() {
        if (this.category == ItemType.MACHINES) {
            // HMs keep their plain name, other machines get their description appended
            if (name.startsWith("HM")) {
                return name;
            }

            return name + " " + description;
        }

        return name;
    }

    /**
     * Widens the int item id to long for the Searchable contract.
     */
    @Override
    public long getId() {
        return itemId;
    }

    /**
     * True only for SearchableType.ITEM.
     */
    @Override
    public boolean matches(SearchableType searchableType) {
        return searchableType == SearchableType.ITEM;
    }

    @Override
    public SearchableType getType() {
        return SearchableType.ITEM;
    }

    @Override
    public String getName() {
        return name;
    }

    public ItemType getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public int getItemId() {
        return itemId;
    }

    public DonatorShopItemType getDonatorShopItemType() {
        return donatorShopItemType;
    }

    /**
     * Returns the raw name, not readableName.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public String getReadableName() {
        return readableName;
    }
}
