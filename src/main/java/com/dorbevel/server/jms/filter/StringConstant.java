/*
 * Wraps a String as a Constant tagged with the STRING format.
 */
package com.dorbevel.server.jms.filter;

final class StringConstant extends Constant
{
  StringConstant( String c )
  {
    super( c, FormatField.STRING );
  }
}
