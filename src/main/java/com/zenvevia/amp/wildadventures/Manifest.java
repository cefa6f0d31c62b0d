/*
 * Permission name strings declared for this app's package, kept as constants in a nested
 * permission class.
 */
package com.zenvevia.amp.wildadventures;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.zenvevia.amp.wildadventures.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="com.zenvevia.amp.wildadventures.permission.MAPS_RECEIVE";
  }
}
