/*
 * Boxes a literal int as an Integer constant node typed INTEGER.
 */
package com.dorbevel.server.jms.filter;

final class IntegerConstant extends Constant
{
  IntegerConstant( int c )
  {
    super( Integer.valueOf( c ), FormatField.INTEGER );
  }
}
