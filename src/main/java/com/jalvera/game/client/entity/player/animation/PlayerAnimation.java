/*
 * Extends Animation with player-only operations: ledge jumps, pickaxe use, static sprite
 * snapshots, the allowed customisation types, and adding or removing paper-doll layers by item id.
 */
package com.jalvera.game.client.entity.player.animation;

import com.badlogic.gdx.utils.ObjectSet;
import com.jalvera.common.data.PaperDollType;
import com.jalvera.common.mining.PickaxeType;
import com.jalvera.game.client.entity.player.sprite.StaticSprite;
import com.jalvera.game.client.entity.player.sprite.StaticSpriteInfo;

public interface PlayerAnimation extends Animation {

    StaticSpriteInfo getStaticSpriteInfo();

    void jumpLedge();

    void usePickaxe(PickaxeType pickaxeType);

    StaticSprite getStaticSprite();

    ObjectSet<PaperDollType> getAllowedCustomisationTypes();

    void addPaperDoll(int itemId);

    void removePaperDoll(int itemId);
}
