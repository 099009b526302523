/*
 * Subclasses FilterConnection with a no-argument constructor that passes null to the
 * FilterConnection constructor.
 */
package com.dorbevel.sql;

public class LogicalDriverManagerXAConnection extends FilterConnection {
  public LogicalDriverManagerXAConnection() {
    super(null);
  }
}
