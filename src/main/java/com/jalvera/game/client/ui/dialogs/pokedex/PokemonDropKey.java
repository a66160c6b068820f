/*
 * An immutable description of one kind of drop, used as a HashMap key to group drop rows by
 * location.
 */
package com.jalvera.game.client.ui.dialogs.pokedex;

import com.jalvera.common.data.DropEventTriggerType;

import java.util.Objects;

public class PokemonDropKey {
    private final int itemId;
    private final float originalChance;
    private final int quantity;
    private final DropEventTriggerType triggerType;
    private final long oneInX;
    private final float chanceAfterTrigger;

    public PokemonDropKey(int itemId, float originalChance, int quantity, DropEventTriggerType triggerType, long oneInX, float chanceAfterTrigger) {
        this.itemId = itemId;
        this.originalChance = originalChance;
        this.quantity = quantity;
        this.triggerType = triggerType;
        this.oneInX = oneInX;
        this.chanceAfterTrigger = chanceAfterTrigger;
    }

    public int getItemId() {
        return itemId;
    }

    public float getOriginalChance() {
        return originalChance;
    }

    public int getQuantity() {
        return quantity;
    }

    public DropEventTriggerType getTriggerType() {
        return triggerType;
    }

    public long getOneInX() {
        return oneInX;
    }

    public float getChanceAfterTrigger() {
        return chanceAfterTrigger;
    }

    /**
     * Compares itemId, originalChance using Float.compare, quantity and triggerType; oneInX and
     * chanceAfterTrigger are left out, so they never split a group.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this == o) return true;
        if (!(o instanceof PokemonDropKey)) return false;
        PokemonDropKey that = (PokemonDropKey) o;
        return itemId != that.itemId || Float.compare(that.originalChance, originalChance) != 0 || quantity != that.quantity || triggerType != that.triggerType ? false : result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemId, originalChance, quantity, triggerType);
    }
}
