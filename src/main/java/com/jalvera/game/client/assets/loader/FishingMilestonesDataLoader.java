/*
 * Builds the client's fishing milestone asset by taking the level-keyed milestone map from a
 * shared loader, packing it into a FishingMilestonesCacheMessage protobuf and wrapping that
 * message. The AssetManager calls loadAsync first, off the render thread, which fetches and
 * converts the data and stores the message in milestonesCache. loadSync then runs on the render
 * thread and only wraps the stored message. Because that field carries the result between the two
 * calls, one instance must finish one load before it starts another.
 */
package com.jalvera.game.client.assets.loader;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.jalvera.common.fishing.FishingMilestoneData;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.FishingMilestonesCacheMessage;
import com.jalvera.common.utils.LanguageKeys;
import com.jalvera.game.client.assets.data.FishingMilestonesDataWrapper;
import com.jalvera.game.client.injector.ClientModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FishingMilestonesDataLoader extends AsynchronousAssetLoader<FishingMilestonesDataWrapper, FishingMilestonesDataLoader.Parameter>{

    /**
     * Shared source of the raw milestones, fetched from ClientModule once when the class is
     * initialised; its get() returns a map from level to that level's milestone entries.
     */
    private static final com.jalvera.common.fishing.FishingMilestonesDataLoader LOADER = ClientModule.getFishingMilestonesDataLoader();
    /**
     * Written by loadAsync and read by loadSync; it is null until loadAsync has run.
     */
    private FishingMilestonesCacheMessage milestonesCache;

    public FishingMilestonesDataLoader(FileHandleResolver resolver) {
        super(resolver);
    }

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, FishingMilestonesDataLoader.Parameter parameter) {
        milestonesCache = convertToProtobuf(LOADER.get());
    }

    @Override
    public FishingMilestonesDataWrapper loadSync(
            AssetManager manager,
            String filename,
            FileHandle file,
            FishingMilestonesDataLoader.Parameter parameter
    ) {
        return new FishingMilestonesDataWrapper(milestonesCache);
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, FishingMilestonesDataLoader.Parameter parameter) {
        // Returning null tells the AssetManager this asset has nothing to load first.
        return null;
    }

    /**
     * Produces one MilestoneData per level, in ascending level order, each holding every reward of
     * every entry at that level in every language.
     */
    private FishingMilestonesCacheMessage convertToProtobuf(Map<Integer, List<FishingMilestoneData>> milestonesByLevel) {
        FishingMilestonesCacheMessage.Builder builder = FishingMilestonesCacheMessage.newBuilder();

        // Sort milestones by level
        List<Integer> sortedLevels = new ArrayList<>(milestonesByLevel.keySet());
        // The map's own key order is not relied on, so keys {10, 5, 20} give milestones for 5, 10
        // and 20 in that order.
        Collections.sort(sortedLevels);

        for (Integer level : sortedLevels) {
            List<FishingMilestoneData> entries = milestonesByLevel.get(level);
            // Rewards are ordered entry by entry, and within an entry in the order of LanguageKeys
            // ALL, so two entries and three languages yield six rewards.
            List<FishingMilestonesCacheMessage.LocalizedReward> allRewards = new ArrayList<>();

            // Flatten all locale strings of each milestone entry into rewards.
            for (FishingMilestoneData entry : entries) {
                // One reward per language; descriptions fall back to English.
                for (String lang : LanguageKeys.INSTANCE.getALL()) {
                    String rewardName = entry.getRewardNames().get(lang).getValue();
                    String description;
                    if (entry.getDescriptions().containsKey(lang)) {
                        description = entry.getDescriptions().get(lang).getValue();
                    } else {
                        // A language without its own description takes the English one, so "en"
                        // must be present in every entry's descriptions.
                        description = entry.getDescriptions().get("en").getValue();
                    }
                    FishingMilestonesCacheMessage.LocalizedReward.Builder rewardBuilder =
                            FishingMilestonesCacheMessage.LocalizedReward.newBuilder()
                            .setLanguageKey(lang)
                            .setRewardName(rewardName);
                    // An empty description is left unset, keeping the field at its protobuf
                    // default.
                    if (!description.isEmpty()) {
                        rewardBuilder.setDescription(description);
                    }
                    allRewards.add(rewardBuilder.build());
                }
            }

            FishingMilestonesCacheMessage.MilestoneData milestoneProto =
                    FishingMilestonesCacheMessage.MilestoneData.newBuilder()
                    .setLevel(level)
                    .addAllRewards(allRewards)
                    .build();

            builder.addAllMilestones(milestoneProto);
        }

        return builder.build();
    }

    static class Parameter extends AssetLoaderParameters<FishingMilestonesDataWrapper> {

    }

}
