/*
 * Loads player statistic descriptions and achievement definitions into one
 * PlayerStatisticsAndAchievementsDataWrapper for the AssetManager. The items CSV is declared as a
 * dependency so that achievement loading in loadAsync can resolve item names through the already
 * loaded ItemDataWrapper. loadAsync stores both maps in fields and loadSync wraps them, so the two
 * calls must run in that order.
 */
package com.jalvera.game.client.assets.loader;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.jalvera.common.achievements.AchievementData;
import com.jalvera.common.achievements.AchievementsDataLoader;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.statistics.PlayerStatDescriptionData;
import com.jalvera.common.statistics.PlayerStatDescriptionDataLoader;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.assets.data.PlayerStatisticsAndAchievementsDataWrapper;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public class PlayerStatsDataLoader extends AsynchronousAssetLoader<PlayerStatisticsAndAchievementsDataWrapper, PlayerStatsDataLoader.Parameter> {
    private Map<Integer, AchievementData> achievementDataMap;
    private Map<Integer, PlayerStatDescriptionData> playerStatDescriptionDataMap;
    /**
     * Passed in through the constructor rather than looked up statically, so each loader instance
     * can be given its own.
     */
    private final PlayerStatDescriptionDataLoader playerStatDescriptionDataLoader;

    PlayerStatsDataLoader(FileHandleResolver resolver, PlayerStatDescriptionDataLoader playerStatDescriptionDataLoader) {
        super(resolver);
        this.playerStatDescriptionDataLoader = playerStatDescriptionDataLoader;
    }

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, Parameter parameter) {
        playerStatDescriptionDataMap = playerStatDescriptionDataLoader.get();

        final ItemDataWrapper itemDataWrapper = manager.get("assets/data/items.csv", ItemDataWrapper.class);
        // Adapts the item wrapper's name lookup to the Kotlin function type that
        // AchievementsDataLoader takes, so achievements can refer to items by name.
        Function1<String,ItemData> itemDataFun = new Function1<String, ItemData>() {
            @Override
            public ItemData invoke(String itemName) {
                return itemDataWrapper.getItem(itemName);
            }
        };

        // A new AchievementsDataLoader is created on every load, bound to the item data fetched
        // for this load.
        AchievementsDataLoader achievementsDataLoader = new AchievementsDataLoader(itemDataFun);
        achievementDataMap = achievementsDataLoader.get();
    }

    @Override
    public PlayerStatisticsAndAchievementsDataWrapper loadSync(AssetManager manager, String fileName, FileHandle file, Parameter parameter) {
        return new PlayerStatisticsAndAchievementsDataWrapper(this.playerStatDescriptionDataMap, this.achievementDataMap);
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, Parameter parameter) {
        // Must keep the same path and type as the manager.get call in loadAsync. If they differ,
        // that lookup fails because the asset it asks for was never loaded.
        Array<AssetDescriptor> descriptors = new Array<>();
        descriptors.add(new AssetDescriptor("assets/data/items.csv", ItemDataWrapper.class));

        return descriptors;
    }

    static class Parameter extends AssetLoaderParameters<PlayerStatisticsAndAchievementsDataWrapper> {
    }
}
