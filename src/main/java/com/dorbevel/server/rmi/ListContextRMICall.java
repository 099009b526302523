/*
 * An RMICall subtype that adds no state or behaviour of its own.
 */
package com.dorbevel.server.rmi;

public class ListContextRMICall
        extends RMICall {
  public ListContextRMICall() {
  }
}
