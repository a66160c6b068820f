/*
 * Maps the three network effectiveness values to the text shown for them in battle.
 */
package com.jalvera.game.client.battle;

import com.jalvera.common.network.message.NetworkProtocol;

public enum BattleEffectiveness {
    SUPER_EFFECTIVE(NetworkProtocol.NetworkMessage.Effectiveness.Super_Effective, "Super effective"),
    NOT_VERY_EFFECTIVE(NetworkProtocol.NetworkMessage.Effectiveness.Not_Very_Effective, "Not very effective"),
    NO_EFFECT(NetworkProtocol.NetworkMessage.Effectiveness.No_Effect, "No effect"),
    ;

    private final NetworkProtocol.NetworkMessage.Effectiveness effectiveness;
    private final String message;

    BattleEffectiveness(NetworkProtocol.NetworkMessage.Effectiveness effectiveness, String message) {
        this.effectiveness = effectiveness;
        this.message = message;
    }

    /**
     * Scans the constants for one with an equal network value and returns its text; any value with
     * no constant here gets a fallback string built from the value's name, and a null argument
     * throws NullPointerException at that name() call.
     */
    public static String getMessageFromEffectiveness(NetworkProtocol.NetworkMessage.Effectiveness effectiveness) {
        for (BattleEffectiveness battleEffectiveness: BattleEffectiveness.values()) {
            if(battleEffectiveness.effectiveness == effectiveness) {
                return battleEffectiveness.message;
            }
        }

        return "Invalid effectiveness message for : " + effectiveness.name();
    }
}
