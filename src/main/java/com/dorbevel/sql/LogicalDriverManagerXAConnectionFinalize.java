/*
 * Subclasses LogicalDriverManagerXAConnection without adding members, so it is built through that
 * class's null-argument constructor.
 */
package com.dorbevel.sql;

public class LogicalDriverManagerXAConnectionFinalize extends LogicalDriverManagerXAConnection {
}
