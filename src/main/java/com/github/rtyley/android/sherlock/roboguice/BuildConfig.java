package com.github.rtyley.android.sherlock.roboguice;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
