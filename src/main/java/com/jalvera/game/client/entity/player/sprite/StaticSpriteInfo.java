/*
 * Id-based counterpart of the static sprite, holding integer skin and eyes ids, an optional mount
 * id, offsets and mount type, and a list of paper-doll ids that starts empty. Its mount checks
 * work the same way: land or surf counts as mounted, a bike only as on a bike.
 */
package com.jalvera.game.client.entity.player.sprite;

import com.badlogic.gdx.utils.Array;
import com.jalvera.common.data.MountType;

public class StaticSpriteInfo {

    public final int skin;
    public final int eyes;
    public final Integer playerXOffset;
    public final Integer playerYOffset;
    public final Array<Integer> paperDolls;
    public final Integer mountId;
    public final MountType mountType;

    public StaticSpriteInfo(int skin, int eyes) {
        // Mount id, both offsets and the mount type are all null.
        this(skin, eyes, null, null, null, null);
    }

    /**
     * Argument order is mount id first and then the offsets, unlike the order of the fields.
     */
    public StaticSpriteInfo(int skin, int eyes, Integer mountId, Integer playerXOffset,
                            Integer playerYOffset, MountType mountType) {
        this.skin = skin;
        this.eyes = eyes;
        this.playerXOffset = playerXOffset;
        this.playerYOffset = playerYOffset;
        this.paperDolls = new Array<>();
        this.mountId = mountId;
        this.mountType = mountType;
    }

    public boolean isMounted() {
        return mountType != null && (mountType == MountType.LAND_POKEMON || mountType == MountType.SURF_POKEMON);
    }

    public boolean isOnBike() {
        return mountType != null && mountType == MountType.BIKE;
    }

}
