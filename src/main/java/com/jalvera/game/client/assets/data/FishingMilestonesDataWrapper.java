/*
 * Holds one fishing milestones cache message and returns that same message object to callers,
 * without reading or transforming any of its contents.
 */
package com.jalvera.game.client.assets.data;

import com.jalvera.common.network.message.NetworkProtocolV2;

public class FishingMilestonesDataWrapper {
    private final NetworkProtocolV2.NetworkMessageV2.FishingMilestonesCacheMessage milestonesCache;

    public FishingMilestonesDataWrapper(NetworkProtocolV2.NetworkMessageV2.FishingMilestonesCacheMessage milestonesCache) {
        this.milestonesCache = milestonesCache;
    }

    public NetworkProtocolV2.NetworkMessageV2.FishingMilestonesCacheMessage getMilestonesCache() {
        return milestonesCache;
    }
}
