/*
 * Provides move names, descriptions and stats by numeric id or by move name, translated to the
 * current game locale where a translation exists. Lookups by id go through the raw move records,
 * and lookups by name go through prebuilt MoveData entries. getMoveData returns a shared default
 * entry for unknown names. MoveType turns a category string into one of three kinds, each of which
 * carries a display color.
 */
package com.jalvera.game.client.assets.data;

import com.badlogic.gdx.graphics.Color;
import com.jalvera.common.data.PokemonType;
import com.jalvera.common.data.ShowdownMoveData;
import com.jalvera.common.data.TranslatedMoveData;
import com.jalvera.game.client.ui.dialogs.LocaleService;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class MoveListDataWrapper {

    /**
     * Returned for any unknown name. Its constructor parses "Special" through MoveType, so the
     * constant resolves to SPECIAL, with zero pp, power and accuracy.
     */
    private static final MoveData DEFAULT_VALUE = new MoveData("Missing Name", 0, 0, 0,
            "Missing description", PokemonType.Fighting, "Special");
    private final Map<Integer, ShowdownMoveData> data;
    private final Map<String, PokemonType> moveTypeData;
    private final Map<String, MoveData> moveDataMap;

    public MoveListDataWrapper(Map<Integer, ShowdownMoveData> data, Map<String, PokemonType> moveTypeData, Map<String, MoveData> moveDataMap) {
        this.data = data;
        this.moveTypeData = moveTypeData;
        this.moveDataMap = moveDataMap;
    }

    public String getTranslatedMoveName(int id) {
        var gameLocaleKey = LocaleService.getGameLocaleKey();
        // The id must exist in data, or the record lookup throws. Without a translation for the
        // locale, the stored name is returned.
        if (data.get(id).getTranslatedMoveNames().containsKey(gameLocaleKey)) {
            return data.get(id).getTranslatedMoveNames().get(gameLocaleKey).getName();
        }
        return data.get(id).getName();

    }

    public String getTranslatedMoveName(String moveName) {
        MoveData moveData = moveDataMap.get(moveName);
        // Unknown names come back unchanged, rather than as the default entry that getMoveData
        // uses.
        if (moveData == null) {
            return moveName;
        }
        return moveData.getTranslatedName();
    }

    public String getEnglishMoveName(int id) {
        return data.get(id).getName();
    }


    public PokemonType getMoveType(String name) {
        return moveTypeData.get(name);
    }

    public MoveData getMoveData(String name) {
        if (!moveDataMap.containsKey(name)) {
            return DEFAULT_VALUE;
        }
        return moveDataMap.get(name);
    }

    public static class MoveData {
        private final String name;
        public final int pp;
        public final int power;
        public final int accuracy;
        private final String description;
        public final PokemonType type;
        public final MoveType moveTypeSecondary;

        private final Map<String, TranslatedMoveData> translatedMoveDataMap;

        public MoveData(String name, int pp, int power, int accuracy, String description, PokemonType type, String moveTypeSecondary) {
            this.name = name;
            this.pp = pp;
            this.power = power;
            this.accuracy = accuracy;
            this.description = description;
            this.type = type;
            // Upper-casing with Locale.ENGLISH keeps valueOf working under any device locale.
            // Under a Turkish default, "Special".toUpperCase() would produce a dotted capital I,
            // and valueOf would throw. A string that matches no constant also throws
            // IllegalArgumentException.
            this.moveTypeSecondary = MoveType.valueOf(moveTypeSecondary.toUpperCase(Locale.ENGLISH));
            // This constructor carries no translations, so its getters always return the given
            // name and description.
            this.translatedMoveDataMap = Collections.emptyMap();
        }

        public MoveData(ShowdownMoveData showdownMoveData) {
            this.name = showdownMoveData.getName();
            this.pp = showdownMoveData.getPp();
            this.power = showdownMoveData.getBasePower();
            this.accuracy = showdownMoveData.getAccuracy();
            this.description = showdownMoveData.getDesc();
            this.type = showdownMoveData.getType();
            // The category enum's name is upper-cased the same way, so its constants must spell
            // SPECIAL, PHYSICAL or STATUS, ignoring case.
            this.moveTypeSecondary = MoveType.valueOf(showdownMoveData.getCategory().name().toUpperCase(Locale.ENGLISH));
            this.translatedMoveDataMap = showdownMoveData.getTranslatedMoveNames();
        }

        public String getTranslatedName() {
            String gameLocaleKey = LocaleService.getGameLocaleKey();
            if (translatedMoveDataMap.containsKey(gameLocaleKey)) {
                return translatedMoveDataMap.get(gameLocaleKey).getName();
            }
            return name;
        }

        public String getDescription() {
            String gameLocaleKey = LocaleService.getGameLocaleKey();
            if (translatedMoveDataMap.containsKey(gameLocaleKey)) {
                return translatedMoveDataMap.get(gameLocaleKey).getDescription();
            }
            return description;
        }

        public String getEnglishName() {
            return name;
        }
    }

    public enum MoveType {
        SPECIAL(Color.valueOf("#00BFFF")), PHYSICAL(Color.ORANGE), STATUS(Color.GRAY);

        private final Color color;

        MoveType(Color color) {
            this.color = color;
        }

        public Color getColor() {
            return color;
        }
    }
}
