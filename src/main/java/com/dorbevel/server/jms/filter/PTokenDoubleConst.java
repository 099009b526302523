/*
 * A DOUBLE_CONST token that carries its parsed double beside its source text.
 */
package com.dorbevel.server.jms.filter;

class PTokenDoubleConst extends PToken
{
  final double m_c;

  PTokenDoubleConst( double c, String text, int pos )
  {
    super( DOUBLE_CONST, text, pos );
    m_c = c;
  }
}
