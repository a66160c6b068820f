/*
 * Identifies one sprite variant for caching: showdown id, back/front, shiny, alpha flag and sprite
 * style together form the key. equals and hashCode cover all five fields, so keys that differ in
 * any of them are distinct. The short constructor fills the style from SpriteStyle.getCurrent() at
 * construction. A key made before a style change therefore keeps the old style and will not match
 * keys made afterwards.
 */
package com.jalvera.game.client.assets.data;

import com.jalvera.game.client.ui.dialogs.SpriteStyle;

import java.util.Objects;

import javax.annotation.Nonnull;

public class PokemonSpriteCacheKey {
    @Nonnull
    private final String showdownId;
    private final boolean isBack;
    private final boolean isShiny;
    private final boolean alpha;
    @Nonnull
    private final SpriteStyle spriteStyle;

    public PokemonSpriteCacheKey(@Nonnull String showdownId, boolean isBack, boolean isShiny, boolean alpha) {
        // The style is captured once, here, not re-read on each lookup.
        this(showdownId, isBack,isShiny, alpha, SpriteStyle.getCurrent());
    }

    public PokemonSpriteCacheKey(@Nonnull String showdownId, boolean isBack, boolean isShiny, boolean alpha, @Nonnull SpriteStyle spriteStyle) {
        this.showdownId = showdownId;
        this.isBack = isBack;
        this.isShiny = isShiny;
        this.alpha = alpha;
        this.spriteStyle = spriteStyle;
    }

    @Nonnull
    public String getShowdownId() {
        return showdownId;
    }

    public boolean isBack() {
        return isBack;
    }

    public boolean isShiny() {
        return isShiny;
    }

    public boolean isAlpha() {
        return alpha;
    }

    @Nonnull
    public SpriteStyle getSpriteStyle() {
        return spriteStyle;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PokemonSpriteCacheKey)) return false;
        PokemonSpriteCacheKey that = (PokemonSpriteCacheKey) o;
        // spriteStyle is compared with ==, by reference; showdownId uses Objects.equals.
        return isBack == that.isBack && isShiny == that.isShiny && alpha == that.alpha
                && Objects.equals(showdownId, that.showdownId) && spriteStyle == that.spriteStyle;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares; changing one method without the other breaks
        // lookups of these keys in hash maps.
        return Objects.hash(showdownId, isBack, isShiny, alpha, spriteStyle);
    }

    @Override
    public String toString() {
        return "PokemonSpriteCacheKey{" +
                "showdownId='" + showdownId + '\'' +
                ", isBack=" + isBack +
                ", isShiny=" + isShiny +
                ", alpha=" + alpha +
                ", spriteStyle=" + spriteStyle +
                '}';
    }
}
