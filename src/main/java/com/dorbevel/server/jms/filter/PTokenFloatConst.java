/*
 * A FLOAT_CONST token that carries its parsed float beside its source text.
 */
package com.dorbevel.server.jms.filter;

class PTokenFloatConst extends PToken
{
  final float m_c;

  PTokenFloatConst( float c, String text, int pos )
  {
    super( FLOAT_CONST, text, pos );
    m_c = c;
  }
}
