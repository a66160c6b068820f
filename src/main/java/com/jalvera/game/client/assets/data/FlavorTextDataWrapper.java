/*
 * Resolves flavor text for a showdown id in the current game locale, using English as the second
 * choice.
 */
package com.jalvera.game.client.assets.data;

import com.jalvera.common.data.FlavorTextData;
import com.jalvera.common.data.TranslatedFlavorTextData;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.util.Optional;

import java.util.Map;

public class FlavorTextDataWrapper {

    private final Map<String, FlavorTextData> data;

    public FlavorTextDataWrapper(Map<String, FlavorTextData> data) {
        this.data = data;
    }

    /**
     * Tries the game locale key first, then the "en" entry. It returns an empty Optional when
     * neither exists or the id has no record. For instance, with locale "fr" and only "en"
     * present, the English text is returned.
     */
    public Optional<String> getDataTranslatedData(String showdownId) {
        FlavorTextData flavorTextData = data.get(showdownId);
        if (flavorTextData != null) {
            Map<String, TranslatedFlavorTextData> translatedFlavorTextData = flavorTextData.getTranslatedFlavorTextData();
            var gameLocaleKey = LocaleService.getGameLocaleKey();
            if (translatedFlavorTextData.containsKey(gameLocaleKey)) {
                return Optional.of(translatedFlavorTextData.get(gameLocaleKey).getFlavorText());
            } else if (translatedFlavorTextData.containsKey("en")) {
                return Optional.of(translatedFlavorTextData.get("en").getFlavorText());
            } else {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }
}
