/*
 * A criteria of type QUEST carrying a friend id and a map id; the pokeball save casts to it and
 * writes both as the friendId and mapId attributes.
 */
package com.jalvera.game.client.ui.dialogs.editor;

class QuestCriteria implements ServerCriteria {
    private final int friendId;
    private final int mapId;

    QuestCriteria(int friendId, int mapId) {
        this.friendId = friendId;
        this.mapId = mapId;
    }

    int getFriendId() {
        return friendId;
    }

    int getMapId() {
        return mapId;
    }

    @Override
    public Criteria getType() {
        return Criteria.QUEST;
    }
}
