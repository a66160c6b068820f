/*
 * Receives battle log messages; clearing is optional and does nothing by default.
 */
package com.jalvera.game.client.battle;

public interface BattleLogRecorder {

    void addBattleMessage(String message);

    default void clearMessages() {

    }
}
