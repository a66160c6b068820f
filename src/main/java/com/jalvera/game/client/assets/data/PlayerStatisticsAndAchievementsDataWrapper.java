/*
 * Holds two id-keyed lookup maps, player stat descriptions and achievement data, which the caller
 * supplies and the getters return by reference. Achievement names are resolved against the current
 * game locale key from LocaleService. Titles are built on the fly rather than looked up.
 */
package com.jalvera.game.client.assets.data;

import com.jalvera.common.achievements.AchievementData;
import com.jalvera.common.achievements.PBOTitle;
import com.jalvera.common.achievements.Title;
import com.jalvera.common.achievements.TitleBenefits;
import com.jalvera.common.statistics.PlayerStatDescriptionData;
import com.jalvera.common.utils.LocaleText;
import com.jalvera.game.client.ui.dialogs.LocaleService;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class PlayerStatisticsAndAchievementsDataWrapper {
    private final Map<Integer, PlayerStatDescriptionData> playerStatDescriptionDataMap;
    private final Map<Integer, AchievementData> achievementTypeData;

    public PlayerStatisticsAndAchievementsDataWrapper(Map<Integer, PlayerStatDescriptionData> playerStatDescriptionDataMap, Map<Integer, AchievementData> achievementTypeData) {
        this.playerStatDescriptionDataMap = playerStatDescriptionDataMap;
        this.achievementTypeData = achievementTypeData;
    }

    public Map<Integer, PlayerStatDescriptionData> getPlayerStatDescriptionDataMap() {
        return playerStatDescriptionDataMap;
    }

    public Map<Integer, AchievementData> getAchievementData() {
        return achievementTypeData;
    }

    /**
     * The id is passed through unchanged, but each call builds a new PBOTitle named with the first
     * 8 characters of a random UUID string, so two calls with the same id return different names.
     */
    public Title getTitleOrEmpty(int titleId) {
        // placeholder title with a random name and dummy description
        return new PBOTitle(titleId, UUID.randomUUID().toString().substring(0, 8),
                Collections.singletonList(new LocaleText("en", "Lorem Ipsum is simply dummy text of the printing and typesetting industry.")),
                new TitleBenefits());
    }

    /**
     * achievementId must be a key of the map, or getNames is called on null; a known achievement
     * with no name for the locale yields "Missing " plus the id, e.g. "Missing 12".
     */
    public String getAchievementName(int achievementId) {
        LocaleText localeText = achievementTypeData.get(achievementId).getNames().get(LocaleService.getGameLocaleKey());
        if (localeText == null) {
            return "Missing " +  achievementId;
        }
        return localeText.getValue();
    }
}
