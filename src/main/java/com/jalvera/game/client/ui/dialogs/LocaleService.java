/*
 * Loads one set of translation bundles (English, Portuguese, Chinese, Spanish, German) per named
 * bundle file and returns strings in the player's chosen language. Instances are cached by name
 * through of(), and COMMON is built eagerly during class initialisation. Each instance reads the
 * language from the game's preferences when it is built and registers itself as a language-change
 * listener, so later notifyLanguageChanged calls redirect its get lookups. The static helpers
 * instead re-read the preference on every call and map it to a two-letter code.
 */
package com.jalvera.game.client.ui.dialogs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.ObjectMap;
import com.jalvera.game.client.injector.ClientModule;

import java.util.Locale;

public class LocaleService implements LanguageChangeListener {

    /**
     * Holds one instance per bundle name; of() fills it on the first request and returns the
     * stored instance after that.
     */
    private static final ObjectMap<String, LocaleService> LOCALE_SERVICE_OBJECT_MAP = new ObjectMap<>();
    public static final LocaleService COMMON;

    static {
        // Set before any bundle is built, so a missing key yields a marker string rather than
        // throwing.
        I18NBundle.setExceptionOnMissingKey(false);
        // Building COMMON here needs Gdx.app and the client injector to be ready before this class
        // is first touched.
        COMMON = new LocaleService("common");
        LOCALE_SERVICE_OBJECT_MAP.put("common", COMMON);
    }

    public static LocaleService of(final String name) {
        if (LOCALE_SERVICE_OBJECT_MAP.containsKey(name)) {
            return LOCALE_SERVICE_OBJECT_MAP.get(name);
        }
        final LocaleService localeService = new LocaleService(name);
        LOCALE_SERVICE_OBJECT_MAP.put(name, localeService);
        return localeService;
    }

    private final I18NBundle engBundle;
    private final I18NBundle ptBundle;
    private final I18NBundle chineseBundle;
    private final I18NBundle spanishBundle;
    private final I18NBundle germanBundle;
    private String gameLang;

    private LocaleService(final String name) {
        // Bundle files are resolved from this base; for example, name "common" with locale "pt"
        // looks for assets/i18n/common_pt.properties.
        final FileHandle baseFileHandle = Gdx.files.internal("assets/i18n/" + name);
        final Locale engLocale = new Locale("en");
        final Locale ptLocale = new Locale("pt");
        final Locale chineseLocale = new Locale("zh");
        final Locale spanishLocale = new Locale("es");
        final Locale germanLocale = new Locale("de");

        // Store the original default locale
        final Locale originalLocale = Locale.getDefault();
        try {
            // The English bundle is built with English as the JVM default, so the lookup cannot
            // fall back to files for the device's own default locale. The finally block restores
            // the process-wide default even if loading fails.
            Locale.setDefault(Locale.ENGLISH);
            engBundle = I18NBundle.createBundle(baseFileHandle, engLocale, "UTF-8");
        } finally {
            // Restore the original default locale
            Locale.setDefault(originalLocale);
        }
        ptBundle = I18NBundle.createBundle(baseFileHandle, ptLocale, "UTF-8");
        chineseBundle = I18NBundle.createBundle(baseFileHandle, chineseLocale, "UTF-8");
        spanishBundle = I18NBundle.createBundle(baseFileHandle, spanishLocale, "UTF-8");
        germanBundle = I18NBundle.createBundle(baseFileHandle, germanLocale, "UTF-8");

        // Starts with the stored preference, or "english" when none is saved;
        // notifyLanguageChanged replaces it later.
        gameLang = Gdx.app.getPreferences("PokemonBlazeOnline").getString("language", "english");

        ClientModule.getInstance(LanguageChangeListenerRegistrar.class).register(this);
    }

    /**
     * These static checks re-read the preference on each call and do not see the instance's
     * gameLang.
     */
    public static boolean isEnglish() {
        return getGameLocaleKey().equalsIgnoreCase("en");
    }
    
    public static boolean isChinese() {
        return getGameLocaleKey().equalsIgnoreCase("zh");
    }
    
    public static boolean isGerman() {
        return getGameLocaleKey().equalsIgnoreCase("de");
    }
    

    /**
     * Matching is exact and case-sensitive: "german" uses the German bundle, while "German" or any
     * unknown value falls back to English.
     */
    public String get(final String key) {
        switch (gameLang) {
            case "english":
                return engBundle.get(key);
            case "portuguese":
                return ptBundle.get(key);
            case "chinese":
                return chineseBundle.get(key);
            case "spanish":
                return spanishBundle.get(key);
            case "german":
                return germanBundle.get(key);
            default:
                return engBundle.get(key);
        }
    }

    /**
     * Uses the same bundle choice as get(key), but fills the bundle's {0}, {1}… placeholders with
     * objects in order.
     */
    public String get(final String key, final Object... objects) {
        switch (gameLang) {
            case "english":
                return engBundle.format(key, objects);
            case "portuguese":
                return ptBundle.format(key, objects);
            case "chinese":
                return chineseBundle.format(key, objects);
            case "spanish":
                return spanishBundle.format(key, objects);
            case "german":
                return germanBundle.format(key, objects);
            default:
                return engBundle.format(key, objects);
        }
    }

    /**
     * Lower-cases with a fixed locale so case mapping does not depend on the device, then maps the
     * name to a code: "German" becomes "de", and anything unknown becomes "en".
     */
    public static String getGameLocaleKey() {
        final String language = Gdx.app.getPreferences("PokemonBlazeOnline").getString("language", "english").toLowerCase(Locale.ENGLISH);
        switch (language) {
            case "english":
                return "en";
            case "portuguese":
                return "pt";
            case "chinese":
                return "zh";
            case "spanish":
                return "es";
            case "german":
                return "de";
            default:
                return "en";
        }
    }

    @Override
    public void notifyLanguageChanged(final String language) {
        gameLang = language;
    }
}
