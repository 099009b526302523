/*
 * A double literal; arithmetic with it promotes results to double.
 */
package com.dorbevel.server.jms.filter;

final class DoubleConstant extends Constant
{
  DoubleConstant( double c )
  {
    super( Double.valueOf( c ), FormatField.DOUBLE );
  }
}
