/*
 * An empty class with no fields, methods or declared superclass.
 */
package com.dorbevel.server.rmi;

public class MoldedRMIInputStream {
}
