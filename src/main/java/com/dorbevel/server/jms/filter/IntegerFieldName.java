/*
 * A message field node statically typed INTEGER, read through its FieldAccess.
 */
package com.dorbevel.server.jms.filter;

final class IntegerFieldName extends FieldName
{
  IntegerFieldName( String name, FieldAccess access )
  {
    super( name, access, FormatField.INTEGER );
  }
}
