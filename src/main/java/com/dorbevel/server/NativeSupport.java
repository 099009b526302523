/*
 * Prints progress, loads the native library, then passes the user name to the native setUser
 * method.
 */
package com.dorbevel.server;

public class NativeSupport {
  public static native void setUser(String user);

  public static void setUserInternal(String user) {
    System.out.print("Setting native user to " + user + "... ");
    System.loadLibrary("orion");
    setUser(user);
    System.out.println("done.");
  }
}
