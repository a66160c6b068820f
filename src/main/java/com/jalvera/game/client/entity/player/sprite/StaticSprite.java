/*
 * Stores fixed skin and eyes regions, optional mount front and back regions with a player offset,
 * and an ordered set of paper-doll layers that is filled after construction. The mount type alone
 * answers the mounted and bike checks, and the copy constructor carries every field and the doll
 * entries across.
 */
package com.jalvera.game.client.entity.player.sprite;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.OrderedSet;
import com.jalvera.common.data.MountType;

/**
 * A static, non-animated version of the player/entity sprite,
 * with optional mount and paper doll layers.
 */
public class StaticSprite {

    public final TextureRegion skin;
    public final TextureRegion eyes;
    public final TextureRegion mountFront;
    public final TextureRegion mountBack;
    public final Integer playerOffsetX;
    public final Integer playerOffsetY;
    /**
     * Starts empty; insertion order is kept, and dolls that compare equal (same item id) are held
     * once.
     */
    public final OrderedSet<StaticSpritePaperDoll> paperDolls;
    public final MountType mountType;

    public StaticSprite(TextureRegion skin, TextureRegion eyes) {
        // Mount regions, offsets and mount type are all null here.
        this(skin, eyes, null, null, null, null, null);
    }

    public StaticSprite(TextureRegion skin, TextureRegion eyes,
                        TextureRegion mountFront, TextureRegion mountBack, Integer playerOffsetX,
                        Integer playerOffsetY, MountType mountType) {
        this.skin = skin;
        this.eyes = eyes;
        this.mountFront = mountFront;
        this.mountBack = mountBack;
        this.playerOffsetX = playerOffsetX;
        this.playerOffsetY = playerOffsetY;
        this.paperDolls = new OrderedSet<>();
        this.mountType = mountType;
    }

    public StaticSprite(StaticSprite other) {
        this(other.skin, other.eyes, other.mountFront, other.mountBack, other.playerOffsetX,
                other.playerOffsetY, other.mountType);
        // Adds the same doll objects into this sprite's own new set, so later additions to either
        // set do not reach the other.
        this.paperDolls.addAll(other.paperDolls);
    }


    public boolean isMounted() {
        // Only land and surf mounts count; a bike returns false here and true from isOnBike.
        return mountType != null && (mountType == MountType.LAND_POKEMON || mountType == MountType.SURF_POKEMON);
    }

    public boolean isOnBike() {
        return mountType != null && mountType == MountType.BIKE;
    }




}
