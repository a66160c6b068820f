/*
 * Dagger factory for FishingMilestonesDataLoader. get and newInstance build a new loader through
 * its no-argument constructor on every call, and create returns the one factory that
 * InstanceHolder builds when first touched.
 */
package com.jalvera.common.fishing;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class FishingMilestonesDataLoader_Factory implements Factory<FishingMilestonesDataLoader> {
  @Override
  public FishingMilestonesDataLoader get() {
    return newInstance();
  }

  public static FishingMilestonesDataLoader_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static FishingMilestonesDataLoader newInstance() {
    return new FishingMilestonesDataLoader();
  }

  private static final class InstanceHolder {
    static final FishingMilestonesDataLoader_Factory INSTANCE = new FishingMilestonesDataLoader_Factory();
  }
}
