/*
 * Builds every kind of animation used for players, NPCs and Pokémon by choosing the concrete class
 * and supplying defaults. Player-appearance builders hand the animation a new copy of the cloth id
 * list, so later edits to the caller's list do not reach it. The on-foot, cycling and mounted
 * variants also receive the texture-consolidation flag.
 */
package com.jalvera.game.client.entity.player.animation;

import com.jalvera.common.data.MountData;
import com.jalvera.common.data.MountType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;

import java.util.ArrayList;
import java.util.List;

public class AnimationFactory {

    /**
     * Passed unchanged to the on-foot, cycling and mounted player animations; the other builders
     * take no such flag.
     */
    private static final boolean USE_TEXTURE_CONSOLIDATION = true;

    /**
     * Creates a player animation.
     *
     * @param clothItemIdList The list of cloths.
     * @param eyesId          The id of the eyes.
     * @param skinColorId     The color of the skin.
     * @param facing          The direction the player is facing.
     * @return The animation.
     */
    public static MountablePlayerAnimation forNetworkPlayers(final List<Integer> clothItemIdList, final int eyesId,
                                                             final int skinColorId, final Direction facing) {
        return new DelegatingNetworkPlayerAnimation(new ArrayList<>(clothItemIdList), eyesId, skinColorId, facing);

    }

    public static MiningOreNpcAnimation forMiningOre(final int spriteNum, final Direction facing) {
        return new MiningOreNpcAnimation(spriteNum, facing);
    }

    public static PickaxeNpcAnimation forPickaxe(final int spriteNum, final Direction facing) {
        return new PickaxeNpcAnimation(spriteNum, facing);
    }

    public static ClientNpcAnimation forClientNpc(final int spriteNum, final Direction facing, final int speed) {
        return new DefaultClientNpcAnimation(spriteNum, facing, speed);
    }

    /**
     * Uses speed 2, which with Player.queueMovement means 16 steps per 32-pixel tile.
     */
    public static ClientNpcAnimation forClientNpc(final int spriteNum, final Direction facing) {
        return forClientNpc(spriteNum, facing, 2);
    }

    public static PartyLeaderAnimation forPartyLeader(final int pokedexNum, final boolean shiny, final Direction facing) {
        return new DefaultPartyLeaderAnimation(pokedexNum, shiny, facing);
    }

    /**
     * Unlike the two-argument forClientNpc, this builder leaves the speed to the caller.
     */
    public static ClientNpcAnimation forMovingClientPokemonNpc(final int spriteNumber, final Direction facing,
                                                               final int speed) {
        return new MovingClientPokemonAnimation(spriteNumber, facing, speed);
    }

    /**
     * Package-visible, like cyclingNetworkPlayerAnimation, so only classes in this package can
     * build these variants directly.
     */
    static PlayerAnimation onFootPlayerAnimation(final List<Integer> clothItemIdList, final int eyesId,
                                                 final int skinColorId, final Direction facing) {
        return new OnFootNetworkPlayerAnimation(new ArrayList(clothItemIdList), eyesId, skinColorId, facing, USE_TEXTURE_CONSOLIDATION);
    }

    static PlayerAnimation cyclingNetworkPlayerAnimation(
            final List<Integer> clothItemIdList,
            final int eyesId,
            final int skinColorId,
            final Direction facing,
            final int cycleSpriteId) {

        return new CyclingNetworkPlayerAnimation(new ArrayList(clothItemIdList), eyesId,
                skinColorId, facing, cycleSpriteId, USE_TEXTURE_CONSOLIDATION
        );
    }

    public static PlayerAnimation mountingNetworkPlayerAnimation(
            final List<Integer> clothItemIdList,
            final int eyesId,
            final int skinColorId,
            final Direction facing,
            final MountData mountData,
            final MountType mountType) {
        return new MountedNetworkPlayerAnimation(new ArrayList<>(clothItemIdList), eyesId, skinColorId,
                facing, mountData, mountType, USE_TEXTURE_CONSOLIDATION);
    }

    /**
     * Picks the animated Dynamax class when PokemonUIUtils reports a Dynamax sprite for the id,
     * and falls back to the static class otherwise.
     */
    public static ClientNpcAnimation forClientDynamaxNpc(final int baseSpriteId) {
        if (PokemonUIUtils.hasDynamaxSprite(baseSpriteId)) {
            return new DynamaxNpcAnimation(baseSpriteId);
        }
        return new StaticDynamaxNpcAnimation(baseSpriteId);
    }

}
