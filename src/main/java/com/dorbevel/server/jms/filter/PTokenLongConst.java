/*
 * A LONG_CONST token that carries its parsed long beside its source text.
 */
package com.dorbevel.server.jms.filter;

class PTokenLongConst extends PToken
{
  final long m_c;

  PTokenLongConst( long c, String text, int pos )
  {
    super( LONG_CONST, text, pos );
    m_c = c;
  }
}
