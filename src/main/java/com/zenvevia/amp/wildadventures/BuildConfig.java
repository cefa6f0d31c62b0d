package com.zenvevia.amp.wildadventures;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
