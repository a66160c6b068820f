/*
 * Implements ServerCriteria with a fixed type that is always Criteria.NONE.
 */
package com.jalvera.game.client.ui.dialogs.editor;

class NoneCriteria implements ServerCriteria {
    @Override
    public Criteria getType() {
        return Criteria.NONE;
    }
}
