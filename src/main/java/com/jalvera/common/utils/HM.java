/*
 * Keeps a fixed two-way mapping between field move names and HM labels, e.g. "Cut" to "HM01",
 * built once at class load.
 */
package com.jalvera.common.utils;

import java.util.HashMap;
import java.util.Map;

public class HM {

    private static final Map<String, String> MOVE_TO_HM;
    private static final Map<String, String> HM_TO_MOVES;

    static {
        MOVE_TO_HM = new HashMap<>();
        MOVE_TO_HM.put("Cut", "HM01");
        MOVE_TO_HM.put("Fly", "HM02");
        MOVE_TO_HM.put("Surf", "HM03");
        MOVE_TO_HM.put("Strength", "HM04");
        MOVE_TO_HM.put("Flash", "HM05");
        MOVE_TO_HM.put("Rock Smash", "HM06");
        MOVE_TO_HM.put("Waterfall", "HM07");
        MOVE_TO_HM.put("Rock Climb", "HM08");
        MOVE_TO_HM.put("Dive", "HM09");

        // Inverted from the first map, so each HM label maps back to exactly one move as long as
        // labels stay unique.
        HM_TO_MOVES = new HashMap<>();
        for (Map.Entry<String, String> entry : MOVE_TO_HM.entrySet()) {
            HM_TO_MOVES.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Case-sensitive; a name that is not listed, like "cut", returns null.
     */
    public static String getHMName(String moveName) {
        return MOVE_TO_HM.get(moveName);
    }

    public static String getMoveNameFromHMName(String hmName) {
        return HM_TO_MOVES.get(hmName);
    }

}
