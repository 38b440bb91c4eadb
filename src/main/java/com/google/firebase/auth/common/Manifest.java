/*
 * Holds the permission name string for cloud-to-device messages as a constant.
 */
package com.google.firebase.auth.common;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.pelsaza.travia.global.permission.C2D_MESSAGE";
  }
}
