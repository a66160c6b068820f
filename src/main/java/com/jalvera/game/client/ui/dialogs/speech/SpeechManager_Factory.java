/*
 * A factory for SpeechManager: create returns one shared factory held in a lazily initialised
 * nested class, and get builds a new SpeechManager on each call.
 */
package com.jalvera.game.client.ui.dialogs.speech;

import dagger.internal.Factory;

public final class SpeechManager_Factory implements Factory<SpeechManager> {
  @Override
  public SpeechManager get() {
    return newInstance();
  }

  public static SpeechManager_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SpeechManager newInstance() {
    return new SpeechManager();
  }

  private static final class InstanceHolder {
    static final SpeechManager_Factory INSTANCE = new SpeechManager_Factory();
  }
}
