/*
 * A message field node statically typed FLOAT, read through its FieldAccess.
 */
package com.dorbevel.server.jms.filter;

final class FloatFieldName extends FieldName
{
  FloatFieldName( String name, FieldAccess access )
  {
    super( name, access, FormatField.FLOAT );
  }
}
