package com.jalvera.game.client.sound;

import dagger.internal.Factory;

import javax.annotation.processing.Generated;

@Generated(
    value = "dagger.internal.codegen.ComponentProcessor",
    comments = "https://dagger.dev"
)
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class SoundManager_Factory implements Factory<SoundManager> {
  @Override
  public SoundManager get() {
    return newInstance();
  }

  public static SoundManager_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SoundManager newInstance() {
    return new SoundManager();
  }

  private static final class InstanceHolder {
    static final SoundManager_Factory INSTANCE = new SoundManager_Factory();
  }
}
