/*
 * Keeps one static table of natures keyed by English name; load() fills it once and every other
 * static method reads it, so load() has to run before any lookup. load() first reads the base CSV
 * rows into Nature objects, then for each non-English language reads a second CSV that attaches a
 * translated name to a nature already in the table. getNatureModifier turns a nature's raised and
 * lowered stats into a 0.9, 1.0 or 1.1 multiplier for one stat.
 */
package com.jalvera.common.data;

import com.jalvera.common.utils.CSVKt;
import com.jalvera.common.utils.LanguageKeys;
import com.jalvera.common.utils.RandomUtils;
import com.jalvera.common.utils.ResourceUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NatureService {
    public static final String DEFAULT_HP_NATURE = "Hardy";
    public static final String DEFAULT_WILD_POKEMON_NATURE = "Hardy";
    public static final String DEFAULT_NPC_NATURE = "Hardy";
    private static final String STARTER_NATURE = "Hardy";
    private static final Logger LOGGER = LogManager.getLogger(NatureService.class);
    private static final RandomUtils RANDOM_UTILS = new RandomUtils();
    /**
     * Shared by all callers and returned directly by getNatures() and getNATURES(), so anything
     * added through load() or through those returned views is seen everywhere.
     */
    private static final Map<String, Nature> NATURES = new HashMap<>(25);

    private NatureService() {

    }

    public static String getRandomNature() {
        // Picks a position below the map size and reads that slot of a fresh array of the key set;
        // HashMap iteration order is unrelated to CSV row order, so which name sits at each index
        // is arbitrary.
        int random = RANDOM_UTILS.getRandomIntExcludingUpperBoundIncludingZero(NATURES.size());

        return (String) NATURES.keySet().toArray()[random];
    }

    public static String getStarterNature() {
        return STARTER_NATURE;
    }

    public static void load() {
        // After the first load, further calls return here, so translations are also attached only
        // once.
        if (!NATURES.isEmpty()) {
            return;
        }
        try {
            Reader in = new InputStreamReader(ResourceUtils.getResourceAsStream("nature/nature_list.csv"));
            // Every row is treated as data: column 0 is the name and columns 1 and 2 are the
            // raised and lowered stat names. StatType.valueOf throws IllegalArgumentException for
            // an unknown stat, and a repeated name replaces the earlier entry.
            CSVParser records = CSVFormat.EXCEL.parse(in);
            for (CSVRecord record : records) {
                String natureName = StringUtils.trim(record.get(0));
                StatType increasingStat = StatType.valueOf(StringUtils.trim(record.get(1)));
                StatType decreasingStat = StatType.valueOf(StringUtils.trim(record.get(2)));
                NATURES.put(natureName, new Nature(natureName, increasingStat, decreasingStat));
            }
        } catch (IOException e) {
            // Rows read before the failure stay in the map, and no translations are loaded.
            throw new RuntimeException(e);
        }

        for (final String language : LanguageKeys.INSTANCE.getNON_ENGLISH()) {
            // Each English Name must already be a key from the base list; otherwise NATURES.get
            // returns null and addTranslations throws NullPointerException.
            CSVKt.loadCSVWithHeaders(String.format("nature/nature_%s.csv", language), (CSVRecord csvRecord) -> {
                String englishName = csvRecord.get("English Name");
                String translatedName = csvRecord.get("Translated Name");
                NATURES.get(englishName).addTranslations(language, translatedName);

                return null;
            });
        }
        LOGGER.info("Nature service started. Total Natures loaded : {} ", NATURES.size());
    }

    public static Set<String> getNatures() {
        return NATURES.keySet();
    }

    /**
     * Throws NullPointerException for an unknown nature. A nature that raises and lowers the
     * same stat is neutral and yields 1.0 for every stat.
     */
    public static float getNatureModifier(String nature, StatType statType) {
        Nature natureInfo = NATURES.get(nature);
        if (natureInfo.increasingStat == natureInfo.decreasingStat) {
            return 1.0f;
        } else if (natureInfo.decreasingStat == statType) {
            return 0.9f;
        } else if (natureInfo.increasingStat == statType) {
            return 1.1f;
        }
        return 1.0f;
    }

    public static Nature getNature(String nature) {
        return NATURES.get(nature);
    }

    public static boolean isValidNature(String nature) {
        return NATURES.containsKey(nature);
    }

    public static Map<String, Nature> getNATURES() {
        return NATURES;
    }

    /**
     * Name and stats are fixed at construction, which only NatureService can do. Translations
     * keyed by language are added through the package-private addTranslations, and
     * getTranslatedNaturesMap returns that same map.
     */
    public static class Nature {
        private final Map<String, String> translatedNatures = new HashMap<>(2);
        private final String name;
        private final StatType increasingStat;
        private final StatType decreasingStat;


        private Nature(String name, StatType increasingStat, StatType decreasingStat) {
            this.name = name;
            this.increasingStat = increasingStat;
            this.decreasingStat = decreasingStat;
        }

        public String getName() {
            return name;
        }

        public StatType getIncreasingStat() {
            return increasingStat;
        }

        public StatType getDecreasingStat() {
            return decreasingStat;
        }

        void addTranslations(String language, String translatedNature) {
            this.translatedNatures.put(language, translatedNature);
        }

        public Map<String, String> getTranslatedNaturesMap() {
            return this.translatedNatures;
        }
    }
}
