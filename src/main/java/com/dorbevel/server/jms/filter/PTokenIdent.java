/*
 * An IDENT token whose identifier, with its case kept, is also its text.
 */
package com.dorbevel.server.jms.filter;

class PTokenIdent extends PToken
{
  final String m_ident;

  PTokenIdent( String ident, int pos )
  {
    super( IDENT, ident, pos );
    m_ident = ident;
  }
}
