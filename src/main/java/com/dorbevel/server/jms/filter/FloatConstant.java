/*
 * Boxes a literal float as a Float constant node typed FLOAT.
 */
package com.dorbevel.server.jms.filter;

final class FloatConstant extends Constant
{
  FloatConstant( float c )
  {
    super( Float.valueOf( c ), FormatField.FLOAT );
  }
}
