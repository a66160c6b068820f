/*
 * Extends an existing ItemData with rendering details. The constructor copies id, name, category,
 * description and donator shop type from the given item into the superclass. It then adds a sprite
 * index, an optional tint color, a paper doll type and a gender.
 */
package com.jalvera.game.client.assets.data;

import com.badlogic.gdx.graphics.Color;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.PaperDollType;
import com.jalvera.game.client.entity.player.Gender;
import com.jalvera.game.client.util.Optional;

public class SpriteItemData extends ItemData {
    private final int spriteId;
    private final Color color;
    private final PaperDollType paperDollType;
    private final Gender gender;

    /**
     * itemData must be non-null; it is only read here and is not kept as a reference.
     */
    public SpriteItemData(ItemData itemData, int spriteId, Color color, PaperDollType paperDollType, Gender gender) {
        super(itemData.getItemId(),
                itemData.getName(),
                itemData.getCategory(),
                itemData.getDescription(),
                itemData.getDonatorShopItemType()
        );
        this.spriteId = spriteId;
        this.color = color;
        this.paperDollType = paperDollType;
        this.gender = gender;
    }

    public PaperDollType getPaperDollType() {
        return paperDollType;
    }

    /**
     * A null color is allowed and comes back as an empty Optional instead of null.
     */
    public Optional<Color> getColor() {
        return Optional.ofNullable(color);
    }

    public int getSpriteId() {
        return spriteId;
    }

    public Gender getGender() {
        return gender;
    }


}
