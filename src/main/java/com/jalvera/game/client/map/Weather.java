/*
 * Pairs each numeric weather id with a particle effect path and a background sound path, using an
 * empty string where a weather has none. FOG reuses the rain assets.
 */
package com.jalvera.game.client.map;

public enum Weather {
    RAIN(0, "assets/particles/Rain.p", "assets/sound/background/rain.mp3"), SNOW(1, "assets/particles/Snowfall.p", "assets/sound/background/snow.mp3"), SUN(2, "", ""), SAND(3, "assets/particles/Desert.p", "assets/sound/background/sand.mp3"), AUTUMN(4, "assets/particles/AutumnEffect.p", "assets/sound/background/autumn.mp3"), FOG(5, "assets/particles/Rain.p", "assets/sound/background/rain.mp3"), MAGNESTISM(6, "", ""), NONE(7, "", ""), LAVA(8, "assets/particles/volcanoash.p", "");
    private final int id;
    private final String fileName;
    private final String musicName;

    Weather(final int id, final String fileName, final String musicName) {
        this.id = id;
        this.fileName = fileName;
        this.musicName = musicName;
    }

    /**
     * Performs a linear scan over all values and falls back to NONE for an id that no constant
     * has; for example, getById(42) returns NONE.
     */
    public static Weather getById(final int id) {
        for (final Weather weather : Weather.values()) {
            if (weather.getId() == id) {
                return weather;
            }
        }
        return Weather.NONE;
    }

    public int getId() {
        return id;
    }

    public String getParticleFileName() {
        return fileName;
    }

    public String getMusicName() {
        return musicName;
    }
}
