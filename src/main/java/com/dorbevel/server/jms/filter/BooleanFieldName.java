/*
 * A named field of static type BOOLEAN, usable as a condition.
 */
package com.dorbevel.server.jms.filter;

final class BooleanFieldName extends FieldName implements IBooleanExpression
{
  BooleanFieldName( String name, FieldAccess access )
  {
    super( name, access, FormatField.BOOLEAN );
  }
}
