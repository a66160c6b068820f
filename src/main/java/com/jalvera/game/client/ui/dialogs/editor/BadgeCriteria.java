/*
 * Holds a single badge number and reports its criteria type as BADGE through getType.
 */
package com.jalvera.game.client.ui.dialogs.editor;

class BadgeCriteria implements ServerCriteria {

    private final int badge;

    BadgeCriteria(int badge) {
        this.badge = badge;
    }

    int getBadge() {
        return badge;
    }

    @Override
    public Criteria getType() {
        return Criteria.BADGE;
    }
}
