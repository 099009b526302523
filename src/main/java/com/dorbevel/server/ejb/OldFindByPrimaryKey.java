/*
 * Declares an empty public class with no fields or methods.
 */
package com.dorbevel.server.ejb;

public class OldFindByPrimaryKey
{
}
