/*
 * Wraps ClientModule.provideGameAnalystics as a Dagger Factory; get() calls the module and
 * null-checks the GameAnalytics it returns.
 */
package com.jalvera.game.client.injector;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.golfgl.gdxgameanalytics.GameAnalytics;

public final class ClientModule_ProvideGameAnalysticsFactory implements Factory<GameAnalytics> {
  private final ClientModule module;

  public ClientModule_ProvideGameAnalysticsFactory(ClientModule module) {
    this.module = module;
  }

  @Override
  public GameAnalytics get() {
    return provideGameAnalystics(module);
  }

  public static ClientModule_ProvideGameAnalysticsFactory create(ClientModule module) {
    return new ClientModule_ProvideGameAnalysticsFactory(module);
  }

  /**
   * This method itself yields a new GameAnalytics on every call, since the module constructs one
   * each time.
   */
  public static GameAnalytics provideGameAnalystics(ClientModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideGameAnalystics());
  }
}
