/*
 * Boxes a literal long as a Long constant node typed LONG.
 */
package com.dorbevel.server.jms.filter;

final class LongConstant extends Constant
{
  LongConstant( long c )
  {
    super( Long.valueOf( c ), FormatField.LONG );
  }
}
