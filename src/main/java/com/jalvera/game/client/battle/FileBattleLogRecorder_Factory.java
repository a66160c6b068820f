/*
 * Dagger factory whose get builds a fresh FileBattleLogRecorder on every call, while create
 * returns one shared factory held in a nested class the JVM initializes lazily on first access.
 */
package com.jalvera.game.client.battle;

import dagger.internal.Factory;

public final class FileBattleLogRecorder_Factory implements Factory<FileBattleLogRecorder> {
  @Override
  public FileBattleLogRecorder get() {
    return newInstance();
  }

  public static FileBattleLogRecorder_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static FileBattleLogRecorder newInstance() {
    return new FileBattleLogRecorder();
  }

  private static final class InstanceHolder {
    static final FileBattleLogRecorder_Factory INSTANCE = new FileBattleLogRecorder_Factory();
  }
}
