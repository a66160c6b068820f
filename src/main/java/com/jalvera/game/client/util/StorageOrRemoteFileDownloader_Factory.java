/*
 * Dagger factory that builds a new StorageOrRemoteFileDownloader on each get(). create() returns
 * one shared factory from the nested holder class, so that factory is built only when create() is
 * first called.
 */
package com.jalvera.game.client.util;

import dagger.internal.Factory;

public final class StorageOrRemoteFileDownloader_Factory implements Factory<StorageOrRemoteFileDownloader> {
  @Override
  public StorageOrRemoteFileDownloader get() {
    return newInstance();
  }

  public static StorageOrRemoteFileDownloader_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static StorageOrRemoteFileDownloader newInstance() {
    return new StorageOrRemoteFileDownloader();
  }

  private static final class InstanceHolder {
    static final StorageOrRemoteFileDownloader_Factory INSTANCE = new StorageOrRemoteFileDownloader_Factory();
  }
}
