/*
 * Builds OurPlayerManager instances for Dagger from a MapManager provider. get asks the provider
 * for a MapManager and constructs a new manager on every call. The two create overloads differ
 * only in the provider type they accept: the javax.inject one is wrapped through
 * Providers.asDaggerProvider before being stored.
 */
package com.jalvera.game.client.entity.player.manager;

import com.jalvera.game.client.map.MapManager;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class OurPlayerManager_Factory implements Factory<OurPlayerManager> {
  private final Provider<MapManager> mapManagerProvider;

  public OurPlayerManager_Factory(Provider<MapManager> mapManagerProvider) {
    this.mapManagerProvider = mapManagerProvider;
  }

  @Override
  public OurPlayerManager get() {
    return newInstance(mapManagerProvider.get());
  }

  public static OurPlayerManager_Factory create(
      javax.inject.Provider<MapManager> mapManagerProvider) {
    // Wraps the standard injection provider so the factory can keep a single field type.
    return new OurPlayerManager_Factory(Providers.asDaggerProvider(mapManagerProvider));
  }

  public static OurPlayerManager_Factory create(Provider<MapManager> mapManagerProvider) {
    return new OurPlayerManager_Factory(mapManagerProvider);
  }

  public static OurPlayerManager newInstance(MapManager mapManager) {
    return new OurPlayerManager(mapManager);
  }
}
