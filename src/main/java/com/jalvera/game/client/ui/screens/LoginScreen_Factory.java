/*
 * Dagger factory that builds LoginScreen with its no-argument constructor; create() returns one
 * shared factory instance, held in a lazily loaded holder class.
 */
package com.jalvera.game.client.ui.screens;

import dagger.internal.Factory;

public final class LoginScreen_Factory implements Factory<LoginScreen> {
  @Override
  public LoginScreen get() {
    return newInstance();
  }

  public static LoginScreen_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LoginScreen newInstance() {
    return new LoginScreen();
  }

  private static final class InstanceHolder {
    static final LoginScreen_Factory INSTANCE = new LoginScreen_Factory();
  }
}
