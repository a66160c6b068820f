/*
 * Dagger factory for ItemDataLoader with no dependencies; create returns a shared factory from a
 * holder class, get returns a new loader each call.
 */
package com.jalvera.common.data;

import dagger.internal.Factory;

public final class ItemDataLoader_Factory implements Factory<ItemDataLoader> {
  @Override
  public ItemDataLoader get() {
    return newInstance();
  }

  public static ItemDataLoader_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ItemDataLoader newInstance() {
    return new ItemDataLoader();
  }

  private static final class InstanceHolder {
    static final ItemDataLoader_Factory INSTANCE = new ItemDataLoader_Factory();
  }
}
