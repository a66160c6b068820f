/*
 * Dagger factory for MapsMetadataLoader: create returns one shared factory from a lazy holder
 * class, and get calls the no-argument constructor each time.
 */
package com.jalvera.common.data;

import dagger.internal.Factory;

public final class MapsMetadataLoader_Factory implements Factory<MapsMetadataLoader> {
  @Override
  public MapsMetadataLoader get() {
    return newInstance();
  }

  public static MapsMetadataLoader_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MapsMetadataLoader newInstance() {
    return new MapsMetadataLoader();
  }

  private static final class InstanceHolder {
    static final MapsMetadataLoader_Factory INSTANCE = new MapsMetadataLoader_Factory();
  }
}
