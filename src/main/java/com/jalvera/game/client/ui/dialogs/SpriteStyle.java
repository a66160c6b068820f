/*
 * Defines the selectable sprite display styles, each tied to a locale key for its display name.
 * The chosen style is stored in libGDX Preferences under its enum constant name. getCurrent reads
 * that name back on every call, so isAnimated and isStatic always reflect the last save().
 * fromLocalizedString maps a name shown in the UI back to a constant.
 */
package com.jalvera.game.client.ui.dialogs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import lombok.Getter;

@Getter
public enum SpriteStyle {
    STATIC("sprite_style_static"),
    ANIMATION_3D("sprite_style_3d_animation"),
    ANIMATION_GEN5("sprite_style_gen5_animated");

    private static final String PREFERENCES_NAME = "PokemonBlazeOnline";
    private static final String SPRITE_STYLE_KEY = "sprite_style";

    public static final SpriteStyle DEFAULT = ANIMATION_3D;

    private final String localeKey;

    SpriteStyle(String localeKey) {
        this.localeKey = localeKey;
    }

    public String getLocalizedName(LocaleService localeService) {
        return localeService.get(this.localeKey);
    }

    public static SpriteStyle getCurrent() {
        // A missing entry yields DEFAULT's name. A stored name that matches no constant makes
        // valueOf throw IllegalArgumentException, and the catch then falls back to DEFAULT.
        String saved = getPreferences().getString(SPRITE_STYLE_KEY, DEFAULT.name());
        try {
            return SpriteStyle.valueOf(saved);
        } catch (IllegalArgumentException e) {
            return DEFAULT;
        }
    }

    public void save() {
        Preferences prefs = getPreferences();
        prefs.putString(SPRITE_STYLE_KEY, this.name());
        // libGDX Preferences only reach storage on flush, so without this call the choice could be
        // lost when the app exits.
        prefs.flush();
    }

    public static boolean isAnimated() {
        SpriteStyle current = getCurrent();
        return current == ANIMATION_3D || current == ANIMATION_GEN5;
    }

    public static boolean isStatic() {
        return getCurrent() == STATIC;
    }

    public static SpriteStyle fromLocalizedString(String localizedString, LocaleService localeService) {
        for (SpriteStyle style : values()) {
            // Compares against each style's text in the current locale. A null argument throws
            // NullPointerException here, and text that matches no style returns DEFAULT.
            if (localizedString.equals(style.getLocalizedName(localeService))) {
                return style;
            }
        }
        return DEFAULT;
    }

    private static Preferences getPreferences() {
        return Gdx.app.getPreferences(PREFERENCES_NAME);
    }
}
