/*
 * Supplies AccessibilityShaderManager instances for Dagger: create returns one shared factory from
 * a lazily loaded holder class, while get and newInstance each build a new manager through its
 * empty constructor.
 */
package com.jalvera.game.client.ui.accessibility;

import dagger.internal.Factory;

public final class AccessibilityShaderManager_Factory implements Factory<AccessibilityShaderManager> {
  @Override
  public AccessibilityShaderManager get() {
    return newInstance();
  }

  public static AccessibilityShaderManager_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AccessibilityShaderManager newInstance() {
    return new AccessibilityShaderManager();
  }

  private static final class InstanceHolder {
    static final AccessibilityShaderManager_Factory INSTANCE = new AccessibilityShaderManager_Factory();
  }
}
