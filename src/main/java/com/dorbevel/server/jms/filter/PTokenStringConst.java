/*
 * A STRING_CONST token: m_c holds the unquoted value with '' turned into one quote, and m_text
 * holds the quoted source.
 */
package com.dorbevel.server.jms.filter;

class PTokenStringConst extends PToken
{
  final String m_c;

  PTokenStringConst( String c, String text, int pos )
  {
    super( STRING_CONST, text, pos );
    m_c = c;
  }
}
