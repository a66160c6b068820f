/*
 * Wraps ClientModule.provideClientNotificationService as a Dagger Factory with no dependencies;
 * get() delegates to the static provide method below.
 */
package com.jalvera.game.client.injector;

import com.jalvera.game.client.ui.ClientNotificationService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ClientModule_ProvideClientNotificationServiceFactory implements Factory<ClientNotificationService> {
  private final ClientModule module;

  public ClientModule_ProvideClientNotificationServiceFactory(ClientModule module) {
    this.module = module;
  }

  @Override
  public ClientNotificationService get() {
    return provideClientNotificationService(module);
  }

  public static ClientModule_ProvideClientNotificationServiceFactory create(ClientModule module) {
    return new ClientModule_ProvideClientNotificationServiceFactory(module);
  }

  /**
   * Each call reaches the module method, which constructs a new ClientNotificationService; a null
   * result would raise NullPointerException.
   */
  public static ClientNotificationService provideClientNotificationService(ClientModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideClientNotificationService());
  }
}
