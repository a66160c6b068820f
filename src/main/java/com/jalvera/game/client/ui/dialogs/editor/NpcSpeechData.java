/*
 * Holds one trainer's class, name and three speech lines: before the battle, after the NPC wins
 * and after it loses. The constructor sets each as a final public field, and they cannot change
 * afterwards.
 */
package com.jalvera.game.client.ui.dialogs.editor;

public class NpcSpeechData {
    final public String trainerClass;
    final public String trainerName;
    final public String beforeBattle;
    final public String afterNpcVictory;
    final public String afterNpcLoss;

    public NpcSpeechData(String trainerClass, String trainerName,String beforeBattle, String afterNpcVictory, String afterNpcLoss) {
        this.trainerClass = trainerClass;
        this.trainerName = trainerName;
        this.beforeBattle = beforeBattle;
        this.afterNpcVictory = afterNpcVictory;
        this.afterNpcLoss = afterNpcLoss;
    }

}
