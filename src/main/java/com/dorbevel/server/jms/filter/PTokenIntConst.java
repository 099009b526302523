/*
 * An INT_CONST token that carries its parsed int beside its source text.
 */
package com.dorbevel.server.jms.filter;

class PTokenIntConst extends PToken
{
  final int m_c;

  PTokenIntConst( int c, String text, int pos )
  {
    super( INT_CONST, text, pos );
    m_c = c;
  }
}
