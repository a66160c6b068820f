/*
 * Maps the current UTC hour onto an in-game day cycle that repeats twice per real day. Hours 6–11
 * and 18–23 count as DAY, and hours 0–5 and 12–17 count as NIGHT. Each constant overrides the
 * period test, a method that sets MapManager lighting and returns a label, and the
 * bicycle-headlight rule. ALL always counts as current, leaves lighting untouched, and is what
 * getById returns for ids it does not recognise.
 */
package com.jalvera.game.client.ui.dialogs.clock;

import com.jalvera.game.client.map.MapManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public enum TimeOfDay {
    DAY("Daytime") {
        @Override
        public boolean isCurrent() {
            // Every method reads the clock again, so two calls made across an hour boundary can
            // disagree about the period.
            final DateTime time = DateTime.now(DateTimeZone.UTC);
            return (time.getHourOfDay() >= 6 && time.getHourOfDay() < 12) ||
                    (time.getHourOfDay() >= 18 && time.getHourOfDay() <= 23);
        }

        @Override
        public String getEnvironmentAndSetMapLights(MapManager mapManager) {
            final DateTime time = DateTime.now(DateTimeZone.UTC);
            // The first three hours of each DAY window use dawn lighting. For example, hour 7
            // gives showDawn and "Morning", and hour 10 gives showDay and "Day".
            if (time.getHourOfDay() >= 6 && time.getHourOfDay() < 12) {
                if (time.getHourOfDay() < 9) {
                    mapManager.showDawn();
                    return "Morning";
                } else {
                    mapManager.showDay();
                    return "Day";
                }
            }
            // The second DAY window repeats the same split: 18–20 is dawn ("Morning") and 21–23 is
            // day.
            if (time.getHourOfDay() >= 18 && time.getHourOfDay() <= 23) {
                if (time.getHourOfDay() < 21) {
                    mapManager.showDawn();
                    return "Morning";
                } else {
                    mapManager.showDay();
                    return "Day";
                }
            }
            // Reached only when the hour falls outside both DAY windows, which happens if this is
            // called while NIGHT is the current period.
            mapManager.showDay();
            return "Day";
        }

        @Override
        public boolean shouldTurnOnBicycleHeadlights() {
            final DateTime time = DateTime.now(DateTimeZone.UTC);
            // Headlights are on exactly during the dawn hours that getEnvironmentAndSetMapLights
            // uses: 6–8 and 18–20.
            if (time.getHourOfDay() >= 6 && time.getHourOfDay() < 12) {
                if (time.getHourOfDay() < 9) {
                    return true;
                } else {
                    return false;
                }
            }
            if (time.getHourOfDay() >= 18 && time.getHourOfDay() <= 23) {
                if (time.getHourOfDay() < 21) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "Day";
        }
    },
    NIGHT("Nighttime") {
        @Override
        public boolean isCurrent() {
            final DateTime time = DateTime.now(DateTimeZone.UTC);
            return (time.getHourOfDay() >= 12 && time.getHourOfDay() < 18) ||
                    (time.getHourOfDay() >= 0 && time.getHourOfDay() < 6);
        }

        @Override
        public String getEnvironmentAndSetMapLights(MapManager mapManager) {
            final DateTime time = DateTime.now(DateTimeZone.UTC);
            // NIGHT mirrors DAY. The first three hours of each window (12–14 and 0–2) use dusk
            // lighting and "Evening", and the rest (15–17 and 3–5) use night lighting and "Night".
            if (time.getHourOfDay() >= 12 && time.getHourOfDay() < 18) {
                if (time.getHourOfDay() < 15) {
                    mapManager.showDusk();
                    return "Evening";
                } else {
                    mapManager.showNight();
                    return "Night";
                }
            }
            if (time.getHourOfDay() >= 0 && time.getHourOfDay() < 6) {
                if (time.getHourOfDay() < 3) {
                    mapManager.showDusk();
                    return "Evening";
                } else {
                    mapManager.showNight();
                    return "Night";
                }
            }
            mapManager.showNight();
            return "Night";
        }

        @Override
        public boolean shouldTurnOnBicycleHeadlights() {
            // Always on during NIGHT, whatever the hour.
            return true;
        }

        @Override
        public String toString() {
            return "Night";
        }
    },
    /**
     * The empty display value together with the toString of "All" sets ALL apart from the two real
     * periods.
     */
    ALL("") {
        @Override
        public boolean isCurrent() {
            return true;
        }

        @Override
        public String getEnvironmentAndSetMapLights(MapManager mapManager) {
            // Does not call mapManager, so the current lighting stays as it is.
            return "Day";
        }

        @Override
        public boolean shouldTurnOnBicycleHeadlights() {
            return false;
        }

        @Override
        public String toString() {
            return "All";
        }
    };

    private final String value;

    /**
     * Matches on the declaration position. Any id outside 0–2, including negative ones, falls back
     * to ALL.
     */
    public static TimeOfDay getById(int id) {
        for (TimeOfDay timeOfDay : values()) {
            if (timeOfDay.ordinal() == id) {
                return timeOfDay;
            }
        }
        return ALL;
    }

    TimeOfDay(String value) {
        this.value = value;
    }

    public abstract boolean isCurrent();

    public abstract String getEnvironmentAndSetMapLights(MapManager mapManager);

    public abstract boolean shouldTurnOnBicycleHeadlights();

    public static TimeOfDay getCurrentTimeOfDay() {
        // Never returns ALL. Any hour for which DAY is not current is treated as NIGHT.
        return DAY.isCurrent() ? DAY : NIGHT;
    }
}
