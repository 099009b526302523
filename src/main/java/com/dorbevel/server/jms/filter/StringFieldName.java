/*
 * A FieldName read through the given access, tagged with the STRING format.
 */
package com.dorbevel.server.jms.filter;

final class StringFieldName extends FieldName
{
  StringFieldName( String name, FieldAccess access )
  {
    super( name, access, FormatField.STRING );
  }
}
