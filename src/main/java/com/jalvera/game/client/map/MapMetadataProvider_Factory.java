/*
 * Dagger factory for MapMetadataProvider: create returns one shared factory held in a lazily
 * initialised holder class, while get and newInstance build a new provider on every call.
 */
package com.jalvera.game.client.map;

import dagger.internal.Factory;

public final class MapMetadataProvider_Factory implements Factory<MapMetadataProvider> {
    @Override
    public MapMetadataProvider get() {
        return newInstance();
    }

    public static MapMetadataProvider_Factory create() {
        return InstanceHolder.INSTANCE;
    }

    public static MapMetadataProvider newInstance() {
        return new MapMetadataProvider();
    }

    private static final class InstanceHolder {
        static final MapMetadataProvider_Factory INSTANCE = new MapMetadataProvider_Factory();
    }
}
