/*
 * Loads crew skill tree data and crew experience data for AssetManager and bundles them in
 * CrewDataWrapper. The two injected common-data loaders run in loadAsync, and their maps are held
 * in fields until loadSync passes them to the wrapper. The wrapper then precomputes the highest
 * level once, at construction. No dependencies are declared and the file handle is not read.
 */
package com.jalvera.game.client.assets.loader;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.jalvera.common.crew.CrewExperienceDataLoader;
import com.jalvera.common.crew.CrewSkillTreeBranch;
import com.jalvera.common.crew.CrewSkillTreeDataLoader;
import com.jalvera.common.crew.CrewSkillTreeTypeData;

import java.util.Map;

public class CrewDataLoader extends AsynchronousAssetLoader<CrewDataLoader.CrewDataWrapper, AssetLoaderParameters<CrewDataLoader.CrewDataWrapper>> {

    private final CrewSkillTreeDataLoader crewSkillTreeDataLoader;
    private final CrewExperienceDataLoader crewExperienceDataLoader;
    private Map<CrewSkillTreeBranch, CrewSkillTreeTypeData> crewSkillTreeBranchCrewSkillTreeTypeDataMap;
    private Map<Integer, Integer> crewExpData;

    public CrewDataLoader(FileHandleResolver resolver, CrewSkillTreeDataLoader crewSkillTreeDataLoader, CrewExperienceDataLoader crewExperienceDataLoader) {
        super(resolver);
        this.crewSkillTreeDataLoader = crewSkillTreeDataLoader;
        this.crewExperienceDataLoader = crewExperienceDataLoader;
    }

    @Override
    public void loadAsync(AssetManager assetManager, String s, FileHandle fileHandle, AssetLoaderParameters<CrewDataWrapper> assetLoaderParameters) {
        try {
            // Skill tree data is fetched first, then experience data. An exception from either is
            // wrapped in a GdxRuntimeException so the asset manager reports the load as failed.
            crewSkillTreeBranchCrewSkillTreeTypeDataMap = crewSkillTreeDataLoader.get();
            crewExpData = crewExperienceDataLoader.get();
        } catch (Exception error) {
            throw new GdxRuntimeException(error);
        }
    }

    @Override
    public CrewDataWrapper loadSync(AssetManager assetManager, String s, FileHandle fileHandle, AssetLoaderParameters<CrewDataWrapper> assetLoaderParameters) {
        return new CrewDataWrapper(crewSkillTreeBranchCrewSkillTreeTypeDataMap, crewExpData);
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String s, FileHandle fileHandle, AssetLoaderParameters<CrewDataWrapper> assetLoaderParameters) {
        return null;
    }

    /**
     * Holds the loaded crew maps. Its getters hand back the stored map instances themselves, not
     * copies.
     */
    public static class CrewDataWrapper {
        private final Map<CrewSkillTreeBranch, CrewSkillTreeTypeData> crewSkillTreeBranchCrewSkillTreeTypeDataMap;
        private final Map<Integer, Integer> crewExperienceData;
        private final int maxLevel;

        public CrewDataWrapper(Map<CrewSkillTreeBranch, CrewSkillTreeTypeData> crewSkillTreeBranchCrewSkillTreeTypeDataMap, Map<Integer, Integer> crewExperienceData) {
            this.crewSkillTreeBranchCrewSkillTreeTypeDataMap = crewSkillTreeBranchCrewSkillTreeTypeDataMap;
            this.crewExperienceData = crewExperienceData;

            // Computed once here, so maxLevel reflects the experience map's keys at construction;
            // later changes to that map are not picked up.
            maxLevel = initMaxLevel();
        }

        public CrewSkillTreeTypeData get(CrewSkillTreeBranch crewSkillTreeBranch) {
            return crewSkillTreeBranchCrewSkillTreeTypeDataMap.get(crewSkillTreeBranch);
        }

        public Map<CrewSkillTreeBranch, CrewSkillTreeTypeData> getAllSkillTreeData() {
            return crewSkillTreeBranchCrewSkillTreeTypeDataMap;
        }

        public Map<Integer, Integer> getCrewExperienceData() {
            return crewExperienceData;
        }

        public int getMaxLevel() {
            return maxLevel;
        }

        /**
         * Returns the largest key of crewExperienceData, starting from 0. For example, keys {1, 2,
         * 5} give 5, an empty map gives 0, and negative keys never raise the result. A null map
         * makes the constructor throw.
         */
        private int initMaxLevel() {
            int maxLevel = 0;
            for (int level : crewExperienceData.keySet()) {
                if (maxLevel < level) {
                    maxLevel = level;
                }
            }
            return maxLevel;
        }
    }
}
