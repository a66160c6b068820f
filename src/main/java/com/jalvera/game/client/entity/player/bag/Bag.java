/*
 * Holds the player's items as a list with at most one entry per id when only addItem inserts, and
 * looks them up by id or by name. addItem merges quantities into an existing entry, so counts can
 * reach zero or go negative. compact later drops those entries, and hasItems runs it before
 * answering. sort orders entries through Item.compareTo.
 */
package com.jalvera.game.client.entity.player.bag;

import com.jalvera.common.data.ItemData;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.util.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Bag {
	/**
	 * Kept in insertion order until sort runs; getItems hands out this same list, so callers that
	 * change it change the bag.
	 */
	private final List<Item> items = new ArrayList<>();

	/**
	 * A repeat id only adds to the existing quantity, so a negative quantity lowers it; a new id
	 * builds its Item from the looked-up ItemData.
	 */
	public void addItem(final int itemId, final int quantity) {
		// Linear scan that stops at the first entry with the id; id match alone counts, whatever
		// the quantity.
		Item existingItem = null;
		for (final Item item : items)
			if (item.getId() == itemId) {
				existingItem = item;
				break;
			}

		if (existingItem != null)
			existingItem.setQuantity(existingItem.getQuantity() + quantity);
		else {
			// The entry is added whatever the quantity, even zero or negative; compact removes it
			// later.
			final ItemData data = ItemUIUtils.getItemData(itemId);
			final Item item = new Item(quantity, data);
			items.add(item);
		}
	}

	public List<Item> getItems() {
		return items;
	}

	public boolean hasItems() {
		// Compacting first means an answer of true guarantees at least one entry with quantity
		// above zero; the call changes the list.
		compact();
		return !items.isEmpty();
	}

	public Optional<Item> getItem(final int id) {
		for (final Item x : items)
			if (x.getId() == id)
				return Optional.of(x);

		return Optional.empty();
	}

	public void compact() {
		final Iterator<Item> iterator = items.iterator();
		while (iterator.hasNext()) {
			final Item item = iterator.next();
			// Zero or negative counts, as left by addItem with a negative quantity, are dropped
			// here.
			if (item.getQuantity() <= 0)
				iterator.remove();
		}
	}

	public void sort() {
		Collections.sort(items);
	}

    public Optional<Item> getItem(final String rawName) {
		for (final Item x : items) {
			// Either the displayed, possibly translated, name or the internal name matches,
			// ignoring case; the first entry in list order to match either one wins.
			if (x.getReadableName().equalsIgnoreCase(rawName))
				return Optional.of(x);

			if (x.getName().equalsIgnoreCase(rawName))
				return Optional.of(x);
		}
        return Optional.empty();
    }
    public Item getItemUnsafe(int itemId) {
return getItem(itemId).orElseThrow();
    }

	public void removeItem(int id) {
		final Iterator<Item> iter = items.iterator();
		// The loop does not stop at the first match, so every entry with the id goes, whatever its
		// quantity.
		while (iter.hasNext()) {
			final Item item = iter.next();
			if (item.getId() == id)
				iter.remove();
		}
    }

	public boolean hasItem(int id) {
		// Unlike getItem and getItemQuantity, an entry with a quantity of zero or less counts as
		// absent here.
		for (final Item item : items)
			if (item.getId() == id && item.getQuantity() > 0)
				return true;

		return false;
	}

	public int getItemQuantity(final int id) {
		for (final Item x : items)
			if (x.getId() == id)
				return x.getQuantity();

        return 0;
    }
}
