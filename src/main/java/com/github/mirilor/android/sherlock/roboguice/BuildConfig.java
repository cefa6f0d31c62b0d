package com.github.mirilor.android.sherlock.roboguice;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
