/*
 * Lists weather types with an id, display name and battle flag, and maps each to a network
 * protocol weather value. Lookups by id or by name fall back to NONE rather than failing. The
 * appliesInBattle flag and getBattleEffect are set separately, so a constant can carry a real
 * effect while flagged false, as LAVA does.
 */
package com.jalvera.common.utils;

import com.jalvera.common.network.message.NetworkProtocol;

public enum Weather {

    RAIN(0, "Rain", true) {
        @Override
        public NetworkProtocol.NetworkMessage.Weather getBattleEffect() {
            return NetworkProtocol.NetworkMessage.Weather.RAIN;
        }
    },
    SNOW(1, "Snow", true) {
        @Override
        public NetworkProtocol.NetworkMessage.Weather getBattleEffect() {
            return NetworkProtocol.NetworkMessage.Weather.SNOW;
        }
    },
    SUN(2, "Sun", true) {
        @Override
        public NetworkProtocol.NetworkMessage.Weather getBattleEffect() {
            return NetworkProtocol.NetworkMessage.Weather.SUN;
        }
    },
    SAND(3, "Sand", true) {
        @Override
        public NetworkProtocol.NetworkMessage.Weather getBattleEffect() {
            return NetworkProtocol.NetworkMessage.Weather.SANDSTORM;
        }
    },
    /**
     * AUTUMN is flagged for battle yet maps to the protocol's NONE, and FOG, MAGNETISM and NONE
     * reuse its result.
     */
    AUTUMN(4, "Autumn", true) {
        @Override
        public NetworkProtocol.NetworkMessage.Weather getBattleEffect() {
            return NetworkProtocol.NetworkMessage.Weather.NONE;
        }
    },
    FOG(5, "Fog", false) {
        @Override
        public NetworkProtocol.NetworkMessage.Weather getBattleEffect() {
            return AUTUMN.getBattleEffect();
        }
    },
    MAGNETISM(6, "Magnetism", false) {
        @Override
        public NetworkProtocol.NetworkMessage.Weather getBattleEffect() {
            return AUTUMN.getBattleEffect();
        }
    },
    NONE(7, "None", false) {
        @Override
        public NetworkProtocol.NetworkMessage.Weather getBattleEffect() {
            return AUTUMN.getBattleEffect();
        }
    },
    /**
     * Reuses SUN's result, so LAVA reports the SUN protocol value despite appliesInBattle being
     * false.
     */
    LAVA(8, "Lava", false) {
        @Override
        public NetworkProtocol.NetworkMessage.Weather getBattleEffect() {
            return SUN.getBattleEffect();
        }
    },
    HARSH_SUNLIGHT(9, "Harsh Sunlight", true) {
        @Override
        public NetworkProtocol.NetworkMessage.Weather getBattleEffect() {
            return NetworkProtocol.NetworkMessage.Weather.HARSH_SUNGLIGHT;
        }
    };

    private final int id;
    private final String name;
    /**
     * Battle relevance flag, read through isAppliesInBattle; getBattleEffect does not consult it.
     */
    private final boolean appliesInBattle;

    Weather(int id, String name, boolean appliesInBattle) {
        this.id = id;
        this.name = name;
        this.appliesInBattle = appliesInBattle;
    }

    /**
     * Linear scan over values(); an id outside 0 to 9 returns NONE.
     */
    public static Weather getById(int id) {
        for (Weather weather : Weather.values()) {
            if (weather.getId() == id) return weather;
        }
        return NONE;
    }

    public boolean isAppliesInBattle() {
        return appliesInBattle;
    }

    public abstract NetworkProtocol.NetworkMessage.Weather getBattleEffect();

    /**
     * Matches the display name ignoring case, so "harsh sunlight" finds HARSH_SUNLIGHT; unknown or
     * null names return NONE.
     */
    public static Weather getValueFromString(String name) {
        for (Weather weather : values()) {
            if (weather.name.equalsIgnoreCase(name)) {
                return weather;
            }
        }
        return NONE;
    }

    public int getId() {
        return id;
    }
}
