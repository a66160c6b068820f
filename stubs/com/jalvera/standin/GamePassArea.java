/*
 * Stand-in for the game server's game pass (the server is not part of this project): the season,
 * levels and rewards pushed at login from the project's pass data (resources pass/), every account
 * holding the season's free pass, the pass details asked for when the pass opens, and claiming a
 * reward of a level the player has reached, which lands in the bag. Each battle won and each
 * Pokémon caught (in battle or fishing) earns the experience of the pass's first level-up
 * (pass_levels.csv), and a level reached is told (GamePassLevelUpMess).
 */
package com.jalvera.standin;

import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.pass.CurrentGamePassSeasonData;
import com.jalvera.common.pass.CurrentSeasonGamePassesDataLoader;
import com.jalvera.common.pass.GamePassActionFailure;
import com.jalvera.common.pass.GamePassExperienceDataLoader;
import com.jalvera.common.pass.GamePassRewardData;
import com.jalvera.common.pass.GamePassRewardDataLoader;
import com.jalvera.common.reward.Reward;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class GamePassArea {
    private final World world;
    private final CurrentGamePassSeasonData season = new CurrentSeasonGamePassesDataLoader().get();
    private final Map<Integer, Integer> experienceByLevel = new GamePassExperienceDataLoader().get();
    private final Map<Integer, GamePassRewardData> rewardsByLevel = new GamePassRewardDataLoader(new ItemDataLoader()).get();
    /** What a battle won or a catch earns: the experience between the pass's first two levels. */
    private final int experiencePerCount;
    /** Pass experience and claimed levels (free and premium) per player id. */
    private final Map<Integer, Integer> experience = new HashMap<>();
    private final Map<Integer, Set<Integer>> claimedFree = new HashMap<>();
    private final Map<Integer, Set<Integer>> claimedPremium = new HashMap<>();

    GamePassArea(World world) {
        this.world = world;
        int[] firstLevels = experienceByLevel.keySet().stream().sorted().limit(2).mapToInt(experienceByLevel::get).toArray();
        experiencePerCount = firstLevels[1] - firstLevels[0];
        world.onLoginMessage((player, login) -> login.setHasAnyPassActivated(true));
        world.onLogin(player -> world.send(player, World.message(Type.GamePassInitDataMess).setGamePassInitDataMessage(initData())));
        world.on(Type.GamePassInitRequestMess, (player, message) -> world.send(player,
                World.message(Type.GamePassInitResponseMess).setGamePassInitResponseMessage(details(player))));
        world.on(Type.GamePassRewardClaimRequestMess, this::claim);
    }

    private NetworkMessage.GamePassInitDataMessage initData() {
        NetworkMessage.GamePassInitDataMessage.Builder data = NetworkMessage.GamePassInitDataMessage.newBuilder()
                .setSeasonName(season.getSeasonName())
                .setFreePassId(season.getBasicPassId())
                .setPremiumPassId(season.getPremiumPassId())
                .setStartDate(season.getSeasonStart().toDateTimeAtStartOfDay().getMillis())
                .setEndDate(season.getSeasonEnd().toDateTimeAtStartOfDay().getMillis());
        experienceByLevel.forEach((level, xp) -> data.addGamePassExperienceData(
                NetworkMessage.GamePassExperienceData.newBuilder().setLevel(level).setExperienceRequired(xp)));
        rewardsByLevel.forEach((level, rewards) -> {
            data.addFreeRewards(NetworkMessage.GamePassRewardByLevel.newBuilder().setLevel(level).setGamePassReward(reward(rewards.getFreeReward())));
            data.addPremiumRewards(NetworkMessage.GamePassRewardByLevel.newBuilder().setLevel(level).setGamePassReward(reward(rewards.getPremiumReward())));
        });
        return data.build();
    }

    private static NetworkMessage.RewardMessage reward(Reward reward) {
        NetworkMessage.RewardMessage.Builder message = NetworkMessage.RewardMessage.newBuilder();
        if (reward instanceof Reward.ItemReward item) {
            message.setRewardType(NetworkMessage.RewardType.REWARD_ITEM).setItemId(item.getItemData().getItemId()).setQuantity(item.getQuantity());
        } else if (reward instanceof Reward.DonatorTokensReward tokens) {
            message.setRewardType(NetworkMessage.RewardType.REWARD_DONATOR_TOKENS).setQuantity(tokens.getTokensToGive());
        } else {
            message.setRewardType(NetworkMessage.RewardType.REWARD_NONE);
        }
        return message.build();
    }

    /** The highest level whose experience the player has. */
    private int level(Player player) {
        int xp = experience.getOrDefault(player.id, 0);
        return experienceByLevel.entrySet().stream().filter(e -> e.getValue() <= xp)
                .mapToInt(Map.Entry::getKey).max().orElse(0);
    }

    /** A battle won or a Pokémon caught. */
    void counted(Player player) {
        int before = level(player);
        experience.merge(player.id, experiencePerCount, Integer::sum);
        for (int level = before + 1; level <= level(player); level++) {
            world.send(player, World.message(Type.GamePassLevelUpMess).setGamePassLevelUpMessage(
                    NetworkMessage.GamePassLevelUpMessage.newBuilder().setLevel(level)));
        }
    }

    private NetworkMessage.GamePassInitResponseMessage details(Player player) {
        return NetworkMessage.GamePassInitResponseMessage.newBuilder()
                .setCurrentExp(experience.getOrDefault(player.id, 0))
                .setPlayerLevel(level(player))
                .setHasPremium(false)
                .addAllClaimedFreeLevels(claimedFree.getOrDefault(player.id, Set.of()))
                .addAllClaimedPremiumLevels(claimedPremium.getOrDefault(player.id, Set.of()))
                .build();
    }

    private void claim(Player player, NetworkMessage message) {
        NetworkMessage.GamePassRewardClaimRequestMessage request = message.getGamePassRewardClaimRequestMessage();
        Set<Integer> claimed = (request.getIsPremium() ? claimedPremium : claimedFree).computeIfAbsent(player.id, id -> new TreeSet<>());
        GamePassRewardData rewards = rewardsByLevel.get(request.getLevel());
        Reward reward = rewards == null ? null : request.getIsPremium() ? rewards.getPremiumReward() : rewards.getFreeReward();
        NetworkMessage.GamePassClaimResponseMessage.Builder response = NetworkMessage.GamePassClaimResponseMessage.newBuilder()
                .setLevel(request.getLevel()).setIsPremium(request.getIsPremium());
        if (request.getIsPremium()) {
            response.setErrorCode(GamePassActionFailure.OWNS_NO_PASS.getId());
        } else if (claimed.contains(request.getLevel())) {
            response.setErrorCode(GamePassActionFailure.ALREADY_CLAIMED.getId());
        } else if (!(reward instanceof Reward.ItemReward item) || request.getLevel() > level(player)) {
            response.setErrorCode(GamePassActionFailure.INVALID_CLAIM_REQUEST.getId());
        } else {
            claimed.add(request.getLevel());
            int itemId = item.getItemData().getItemId();
            player.addItem(itemId, item.getQuantity());
            response.setSuccess(true).setGamePassRewardType(NetworkMessage.GamePassRewardType.GAME_PASS_ITEM)
                    .setItemClaimedWithLatestQuantityMessage(NetworkMessage.ItemMessage.newBuilder()
                            .setItemId(itemId).setQuantity(player.bag.getOrDefault(itemId, 0)));
        }
        world.send(player, World.message(Type.GamePassRewardClaimResponseMess).setGamePassClaimResponseMessage(response));
    }
}
