/*
 * A named field whose static type DOUBLE makes arithmetic on it double.
 */
package com.dorbevel.server.jms.filter;

final class DoubleFieldName extends FieldName
{
  DoubleFieldName( String name, FieldAccess access )
  {
    super( name, access, FormatField.DOUBLE );
  }
}
