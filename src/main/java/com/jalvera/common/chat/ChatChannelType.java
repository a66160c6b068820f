/*
 * Gives each chat channel kind fixed permission flags and the network channel category it is sent
 * under.
 */
package com.jalvera.common.chat;

import com.jalvera.common.network.message.NetworkProtocol;

/**
 * Only CREW is not open to all and only it uses CC_CREW; SYSTEM and CREW cannot be deleted by
 * users or left, while both custom kinds set all three flags.
 */
public enum ChatChannelType {
    SYSTEM(true, false, false, NetworkProtocol.NetworkMessage.ChannelCategory.CC_DEFAULT),
    CREW(false, false, false, NetworkProtocol.NetworkMessage.ChannelCategory.CC_CREW),
    CUSTOM_GLOBAL(true, true, true, NetworkProtocol.NetworkMessage.ChannelCategory.CC_DEFAULT),
    CUSTOM_PRIVATE(true, true, true, NetworkProtocol.NetworkMessage.ChannelCategory.CC_DEFAULT);

    private final boolean openToAll;
    private final boolean deleteAbleByUser;
    private final boolean leaveAble;
    private final NetworkProtocol.NetworkMessage.ChannelCategory channelCategory;

    /**
     * Flag order is openToAll, deleteAbleByUser, leaveAble, matching the constant arguments above.
     */
    ChatChannelType(boolean openToAll, boolean deleteAbleByUser, boolean leaveAble,
                    NetworkProtocol.NetworkMessage.ChannelCategory channelCategory) {
        this.openToAll = openToAll;
        this.deleteAbleByUser = deleteAbleByUser;
        this.leaveAble = leaveAble;
        this.channelCategory = channelCategory;
    }

    public boolean isOpenToAll() {
        return openToAll;
    }

    public boolean isDeleteAbleByUser() {
        return deleteAbleByUser;
    }

    public boolean isLeaveAble() {
        return leaveAble;
    }

    public NetworkProtocol.NetworkMessage.ChannelCategory getChannelCategory() {
        return channelCategory;
    }
}
