/*
 * Resolves a display name through a two-level map: game locale key first, then English name to
 * translated name. The given English name is returned whenever no translation applies.
 */
package com.jalvera.game.client.assets.data;

import com.badlogic.gdx.utils.ObjectMap;
import com.jalvera.game.client.ui.dialogs.LocaleService;

public class TranslationUtils {

    /**
     * Used for abilities as well as species names. Returns the input unchanged when the map is
     * empty, the game is English, the locale has no map, or the name is absent; e.g. key "fr" with
     * no "fr" entry returns pokemonName.
     */
    public static String getTranslatedName(ObjectMap<String, ObjectMap<String, String>> translationsMap, String pokemonName) {
        String currentLanguageKey = LocaleService.getGameLocaleKey();
        if (translationsMap.isEmpty() || LocaleService.isEnglish()) {
            return pokemonName;
        } else {
            ObjectMap<String, String> data = translationsMap.get(currentLanguageKey);
            if (data == null) {
                return pokemonName;
            }
            if (data.containsKey(pokemonName)) {
                return data.get(pokemonName);
            }else {

                return pokemonName;
            }
        }
    }
}
