/*
 * Common type for NPC criteria; getType tells a saver which class-specific attributes to write.
 */
package com.jalvera.game.client.ui.dialogs.editor;

interface ServerCriteria {

    Criteria getType();

}
