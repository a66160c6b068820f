/*
 * Looks up per-ability text records by ability key and returns the name, short description or
 * description in the current game locale. Each getter reads LocaleService.getGameLocaleKey() on
 * every call, so a locale change takes effect on the next lookup. Each getter falls back to the
 * ability key itself when the ability has no record or its record has no entry for that locale.
 */
package com.jalvera.game.client.assets.data;

import com.jalvera.common.data.AbilityTextData;
import com.jalvera.game.client.ui.dialogs.LocaleService;

import java.util.Map;

public class AbilityTextDataWrapper {

    private final Map<String, AbilityTextData> data;

    public AbilityTextDataWrapper(Map<String, AbilityTextData> data) {
        this.data = data;
    }

    /**
     * Prefers the translated desc and falls back to the same locale's short description when desc
     * is null. For example, a locale entry that has only a short description yields that short
     * text.
     */
    public String getTranslatedAbilityDescriptionOrElseShortDescription(String ability) {
        AbilityTextData abilityTextData = data.get(ability);
        if (abilityTextData == null) {
            return ability;
        }
        var gameLocaleKey = LocaleService.getGameLocaleKey();
        if (abilityTextData.getTranslatedAbilityTextData().containsKey(gameLocaleKey)) {
            String desc = abilityTextData.getTranslatedAbilityTextData().get(gameLocaleKey).getDesc();
            if (desc == null) {
                return abilityTextData.getTranslatedAbilityTextData().get(gameLocaleKey).getShortDesc();
            }
            return desc;
        }
        return ability;
    }

    public String getTranslatedShortDescription(String ability) {
        AbilityTextData abilityTextData = data.get(ability);
        if (abilityTextData == null) {
            return ability;
        }
        var gameLocaleKey = LocaleService.getGameLocaleKey();
        if (abilityTextData.getTranslatedAbilityTextData().containsKey(gameLocaleKey)) {
            return abilityTextData.getTranslatedAbilityTextData().get(gameLocaleKey).getShortDesc();
        }
        return ability;
    }

    public String getTranslatedAbility(String ability) {
        AbilityTextData abilityTextData = data.get(ability);
        if (abilityTextData == null) {
            return ability;
        }

        var gameLocaleKey = LocaleService.getGameLocaleKey();
        if (abilityTextData.getTranslatedAbilityTextData().containsKey(gameLocaleKey)) {
            return abilityTextData.getTranslatedAbilityTextData().get(gameLocaleKey).getName();
        }
        return ability;
    }
}
