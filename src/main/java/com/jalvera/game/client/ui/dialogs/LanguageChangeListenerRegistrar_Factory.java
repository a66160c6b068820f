/*
 * A Dagger Factory that builds a LanguageChangeListenerRegistrar through its no-argument
 * constructor.
 */
package com.jalvera.game.client.ui.dialogs;

import dagger.internal.Factory;

public final class LanguageChangeListenerRegistrar_Factory implements Factory<LanguageChangeListenerRegistrar> {
  @Override
  public LanguageChangeListenerRegistrar get() {
    return newInstance();
  }

  public static LanguageChangeListenerRegistrar_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LanguageChangeListenerRegistrar newInstance() {
    return new LanguageChangeListenerRegistrar();
  }

  /**
   * The holder class lets create() share a single factory instance, made the first time create()
   * is called.
   */
  private static final class InstanceHolder {
    static final LanguageChangeListenerRegistrar_Factory INSTANCE = new LanguageChangeListenerRegistrar_Factory();
  }
}
