/*
 * Paper-doll layer that keeps only item id, color and type, leaving the region null; loadRegion
 * fetches the idle region on demand by looking up the item's sprite id. The hash is inherited and
 * still based on the item id alone.
 */
package com.jalvera.game.client.entity.player.sprite;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.jalvera.common.data.PaperDollType;
import com.jalvera.game.client.assets.data.SpriteItemData;
import com.jalvera.game.client.entity.player.animation.PaperDoll;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;

public class StaticSpritePaperDollLightweight extends StaticSpritePaperDoll {


    public StaticSpritePaperDollLightweight(int itemId, Color color,
                                            PaperDollType paperDollType) {
        super(null, color, itemId, paperDollType);
    }

    public TextureRegion loadRegion() {
        // The looked-up item data is cast to SpriteItemData, so an item with another data type
        // fails the cast here.
        SpriteItemData itemData = (SpriteItemData) ItemUIUtils.getItemData(itemId);
        int spriteId = itemData.getSpriteId();

        return PaperDoll.getIdleRegion(spriteId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class must match exactly, so a lightweight doll never equals a plain doll with the
        // same item id.
        if (o == null || getClass() != o.getClass()) return false;

        StaticSpritePaperDollLightweight that = (StaticSpritePaperDollLightweight) o;

        return itemId == that.itemId;
    }
}
