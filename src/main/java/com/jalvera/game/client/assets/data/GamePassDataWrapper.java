/*
 * Builds, from one game pass init message, the pass data the client reads: rewards per level
 * pairing a free and a premium reward, the experience required per level, season metadata and the
 * gem cost to reset. The static init method converts each protocol reward into a Reward, joins
 * free and premium rewards by level, and hands everything to the private constructor, which also
 * derives the maximum level. Callers read the results through getters, which return the internal
 * maps themselves.
 */
package com.jalvera.game.client.assets.data;

import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.pass.CurrentGamePassSeasonData;
import com.jalvera.common.pass.GamePassRewardData;
import com.jalvera.common.reward.Reward;
import com.jalvera.common.utils.DateTimeProvider;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;

import java.util.HashMap;
import java.util.Map;

public class GamePassDataWrapper {

    private final Map<Integer, GamePassRewardData> rewardsPerLevel;
    private final Map<Integer, Integer> blazePassExperienceForLevel;
    private final int totalGemsRequiredToReset;
    private final int maxLevel;
    private final CurrentGamePassSeasonData currentGamePassMetadata;

    public static GamePassDataWrapper init(NetworkProtocol.NetworkMessage.GamePassInitDataMessage message) {
        Map<Integer, Reward> freeRewardsByLevel = new HashMap<>();
        Map<Integer, Reward> premiumRewardsByLevel = new HashMap<>();
        Map<Integer, GamePassRewardData> aggregatedRewardsData = new HashMap<>();

        // A level listed twice keeps its last reward, since put overwrites.
        for (NetworkProtocol.NetworkMessage.GamePassRewardByLevel reward : message.getFreeRewardsList()) {
            freeRewardsByLevel.put(reward.getLevel(), toGamePassReward(reward.getLevel(), reward.getGamePassReward()));
        }

        for (NetworkProtocol.NetworkMessage.GamePassRewardByLevel reward : message.getPremiumRewardsList()) {
            premiumRewardsByLevel.put(reward.getLevel(), toGamePassReward(reward.getLevel(), reward.getGamePassReward()));
        }

        // Only levels present in the free list become entries. A premium level with no free
        // counterpart is left out, and a free level with no premium counterpart gets a null
        // premium reward.
        for (var entry : freeRewardsByLevel.entrySet()) {
            aggregatedRewardsData.put(entry.getKey(), new GamePassRewardData(entry.getValue(), premiumRewardsByLevel.get(entry.getKey())));
        }
        Map<Integer, Integer> experiencePerLevel = new HashMap<>();
        for (NetworkProtocol.NetworkMessage.GamePassExperienceData gamePassExperienceData : message.getGamePassExperienceDataList()) {
            experiencePerLevel.put(gamePassExperienceData.getLevel(), gamePassExperienceData.getExperienceRequired());
        }
        // Start and end dates arrive as epoch milliseconds and are converted to dates here; the
        // reset cost comes from the donator gem cost field.
        return new GamePassDataWrapper(aggregatedRewardsData, experiencePerLevel, new CurrentGamePassSeasonData(message.getFreePassId(), message.getPremiumPassId(),
                DateTimeProvider.fromMillisToDate(message.getStartDate()), DateTimeProvider.fromMillisToDate(message.getEndDate()), message.getSeasonName()), message.getResetCostDonatorGemCost());
    }


    private static Reward toGamePassReward(int level, NetworkProtocol.NetworkMessage.RewardMessage gamePassReward) {
        // Maps each protocol reward type to a Reward subtype tagged with its level. Any type other
        // than none, item and donator tokens throws IllegalStateException, which aborts init.
        switch (gamePassReward.getRewardType()) {
            case REWARD_NONE:
                return new Reward.EmptyReward(level);
            case REWARD_ITEM:
                return new Reward.ItemReward(level, ItemUIUtils.getItemData(gamePassReward.getItemId()), gamePassReward.getQuantity());
            case REWARD_DONATOR_TOKENS:
                return new Reward.DonatorTokensReward(level, gamePassReward.getQuantity());
            default:
                throw new IllegalStateException("Illegal type " + gamePassReward.getRewardType());
        }
    }

    private GamePassDataWrapper(Map<Integer, GamePassRewardData> rewardsPerLevel, Map<Integer, Integer> blazePassExperienceForLevel,
                                CurrentGamePassSeasonData currentGamePassMetadata, int totalGemsRequiredToReset) {
        this.rewardsPerLevel = rewardsPerLevel;
        this.blazePassExperienceForLevel = blazePassExperienceForLevel;
        this.totalGemsRequiredToReset = totalGemsRequiredToReset;
        // Must run after blazePassExperienceForLevel is assigned, since initMaxLevel reads that
        // field.
        this.maxLevel = initMaxLevel();
        this.currentGamePassMetadata = currentGamePassMetadata;
    }

    public Map<Integer, GamePassRewardData> getRewardsPerLevel() {
        return rewardsPerLevel;
    }

    public Map<Integer, Integer> getBlazePassExperienceForLevel() {
        return blazePassExperienceForLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public CurrentGamePassSeasonData getCurrentGamePassMetadata() {
        return currentGamePassMetadata;
    }

    public int getTotalGemsRequiredToReset() {
        return totalGemsRequiredToReset;
    }

    /**
     * Takes the largest level key from the experience table, not from the rewards. For levels 1, 2
     * and 50 it returns 50, and for an empty table it returns 0.
     */
    private int initMaxLevel() {
        int maxLevel = 0;
        for (int current : blazePassExperienceForLevel.keySet()) {
            if (maxLevel < current) {
                maxLevel = current;
            }
        }
        return maxLevel;
    }
}
