/*
 * Holds the full names of two platform cross-user permissions as string constants.
 */
package com.ralretec.app.android;

public final class Manifest {
  public static final class permission {
    public static final String INTERACT_ACROSS_USERS = "android.permission.INTERACT_ACROSS_USERS";
    public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
  }
}
