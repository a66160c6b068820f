/*
 * Keeps one bag entry as values copied from ItemData when it is built, plus a quantity that Bag
 * and callers can change. Only the quantity changes after construction. Sorting uses the stored
 * readable name, while getReadableName may return a translated name. As a result, the sort order
 * can differ from the names shown.
 */
package com.jalvera.game.client.entity.player.bag;

import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.ItemType;
import com.jalvera.game.client.assets.data.SpriteItemData;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;

public class Item implements Comparable<Item> {
	private final String name;
	private final ItemType type;
	private final int id;
	private int quantity;
    private final ItemData data;
	private final String readableName;

    public Item(final int quantity, final ItemData data) {
        this.name = data.getName();
        this.type = data.getCategory();
        this.id = data.getItemId();
        this.quantity = quantity;
        this.data = data;
        this.readableName = data.getReadableName();
    }

	public String getName() {
		return name;
	}

	public ItemType getType() {
		return type;
	}

	public int getQuantity() {
		return quantity;
	}

	public int getId() {
		return id;
	}

	/**
	 * Clamps at zero: 0 becomes -1 and is reset to 0, while setQuantity accepts any value.
	 */
	public void decrementQuantity() {
		--this.quantity;
		if (this.quantity < 0)
			this.quantity = 0;
	}

	public void setQuantity(final int quantity) {
		this.quantity = quantity;
	}

	@Override
	public String toString() {
		return name;
	}

    public ItemData getData() {
        return data;
    }

	/**
	 * Compares the readable name stored at construction, not the translated result of
	 * getReadableName.
	 */
	@Override
	public int compareTo(final Item o) {
		return readableName.compareTo(o.readableName);
	}

    public boolean isSpriteItem() {
        return data instanceof SpriteItemData;
    }

    /**
     * Only the MACHINES category keeps its stored readable name; every other category is looked up
     * through ItemUIUtils.getTranslatedName using the internal name.
     */
    public String getReadableName() {
        if (data.getCategory() == ItemType.MACHINES)
            return readableName;

        return ItemUIUtils.getTranslatedName(name);
    }
}
