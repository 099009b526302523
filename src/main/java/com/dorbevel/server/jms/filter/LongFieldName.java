/*
 * A message field node statically typed LONG, read through its FieldAccess.
 */
package com.dorbevel.server.jms.filter;

final class LongFieldName extends FieldName
{
  LongFieldName( String name, FieldAccess access )
  {
    super( name, access, FormatField.LONG );
  }
}
