/*
 * Loads the list of trackable story quests for the AssetManager and hands it out inside a small
 * TrackableQuestDataWrapper. loadAsync fills a field from a new QuestTrackingDataLoader, and
 * loadSync wraps that field. getDependencies returns null, so no other asset has to load first.
 * The plain AssetLoaderParameters type is used instead of a Parameter subclass.
 */
package com.jalvera.game.client.assets.loader;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.jalvera.common.quest.QuestTrackingDataLoader;
import com.jalvera.common.quest.TrackableStoryQuest;

import java.util.List;

public class TrackableQuestDataLoader extends AsynchronousAssetLoader<TrackableQuestDataLoader.TrackableQuestDataWrapper, AssetLoaderParameters<TrackableQuestDataLoader.TrackableQuestDataWrapper>> {

    private List<TrackableStoryQuest> trackableStoryQuests;

    public TrackableQuestDataLoader(FileHandleResolver resolver) {
        super(resolver);
    }

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, AssetLoaderParameters<TrackableQuestDataWrapper> parameter) {
        trackableStoryQuests = new QuestTrackingDataLoader().get();
    }

    @Override
    public TrackableQuestDataWrapper loadSync(AssetManager manager, String fileName, FileHandle file, AssetLoaderParameters<TrackableQuestDataWrapper> parameter) {
        // The wrapper keeps a reference to the list built in loadAsync, not a copy.
        return new TrackableQuestDataWrapper(trackableStoryQuests);
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, AssetLoaderParameters<TrackableQuestDataWrapper> parameter) {
        return null;
    }

    public static class TrackableQuestDataWrapper {
        /**
         * Because the field is final, the reference cannot be reassigned. The list is exactly what
         * loadAsync produced and is not made unmodifiable here.
         */
        public final List<TrackableStoryQuest> trackableStoryQuests;

        public TrackableQuestDataWrapper(List<TrackableStoryQuest> trackableStoryQuests) {
            this.trackableStoryQuests = trackableStoryQuests;
        }
    }
}
