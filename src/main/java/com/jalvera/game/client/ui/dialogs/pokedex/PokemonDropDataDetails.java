/*
 * Holds the map locations where one drop, identified by its PokemonDropKey, can occur. The service
 * creates one instance per distinct key and adds each location id as rows arrive. The getters read
 * their values through from the key.
 */
package com.jalvera.game.client.ui.dialogs.pokedex;

import com.jalvera.common.data.DropEventTriggerType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class PokemonDropDataDetails {
    private final PokemonDropKey key;
    /**
     * A set, so adding the same location twice keeps only one entry.
     */
    private final Set<Integer> dropLocations = new HashSet<>();

    public PokemonDropDataDetails(PokemonDropKey key) {
        this.key = Objects.requireNonNull(key, "key cannot be null");
    }

    public PokemonDropKey getKey() {
        return key;
    }

    /**
     * Returns a read-only view; changes go through addLocation or addAllLocations.
     */
    public Set<Integer> getDropLocations() {
        return Collections.unmodifiableSet(dropLocations);
    }

    public void addLocation(int locationId) {
        dropLocations.add(locationId);
    }

    public void addAllLocations(Set<Integer> locationIds) {
        dropLocations.addAll(locationIds);
    }

    // Convenience methods to get data from the key
    public int getItemId() {
        return key.getItemId();
    }

    /**
     * Returns the key's original chance, not the chance after trigger.
     */
    public float getDropChance() {
        return key.getOriginalChance();
    }

    public int getQuantity() {
        return key.getQuantity();
    }

    public DropEventTriggerType getTriggerType() {
        return key.getTriggerType();
    }

    @Override
    public String toString() {
        return "PokemonDropDataDetails{" +
                "itemId=" + getItemId() +
                ", chance=" + getDropChance() +
                ", quantity=" + getQuantity() +
                ", triggerType=" + getTriggerType() +
                ", locations=" + dropLocations +
                '}';
    }
}
