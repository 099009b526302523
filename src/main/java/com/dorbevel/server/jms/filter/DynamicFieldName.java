package com.dorbevel.server.jms.filter;

/**
 * A field whose type is known only from the value each message holds, as for message properties.
 * It may stand as a condition; a value that is not a Boolean then fails the condition.
 */
final class DynamicFieldName extends FieldName implements IBooleanExpression
{
  DynamicFieldName( String name, FieldAccess access )
  {
    super( name, access, FormatField.DYNAMIC );
  }
}
