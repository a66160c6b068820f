/*
 * Criteria kinds offered for selection: none, quest or badge.
 */
package com.jalvera.game.client.ui.dialogs.editor;

public enum Criteria {
    NONE, QUEST, BADGE
}
