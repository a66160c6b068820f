/*
 * One paper-doll layer: a texture region tinted by a color, tied to an item id and a doll type.
 * Equality and hash use only the item id, so in a sprite's ordered set two layers for the same
 * item collapse to one whatever their region or color.
 */
package com.jalvera.game.client.entity.player.sprite;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.jalvera.common.data.PaperDollType;
import com.jalvera.game.client.assets.data.SpriteItemData;

import java.util.Objects;

public class StaticSpritePaperDoll {

    public final TextureRegion region;
    public final Color color;
    public final int itemId;
    public final PaperDollType paperDollType;

    public StaticSpritePaperDoll(TextureRegion region, Color color, int itemId,
                                 PaperDollType paperDollType) {
        this.region = region;
        this.color = color;
        this.itemId = itemId;
        this.paperDollType = paperDollType;
    }

    public StaticSpritePaperDoll(TextureRegion region, SpriteItemData spriteData) {
        // Uses white when the item data has no color; the item id and doll type come from the same
        // data.
        this(region, spriteData.getColor().orElse(Color.WHITE), spriteData.getItemId(), spriteData.getPaperDollType());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StaticSpritePaperDoll that = (StaticSpritePaperDoll) o;
        // Region, color and doll type are ignored, so dolls differing only in tint are equal.
        return itemId == that.itemId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemId);
    }
}
