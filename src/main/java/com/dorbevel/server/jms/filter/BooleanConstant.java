/*
 * A TRUE or FALSE literal, typed BOOLEAN, usable as a condition.
 */
package com.dorbevel.server.jms.filter;

final class BooleanConstant extends Constant implements IBooleanExpression
{
  BooleanConstant( boolean c )
  {
    super( Boolean.valueOf( c ), FormatField.BOOLEAN );
  }
}
