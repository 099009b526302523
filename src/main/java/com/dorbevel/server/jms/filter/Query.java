package com.dorbevel.server.jms.filter;

import java.util.Iterator;
import java.util.Vector;

import javax.jms.Message;

/**
 * A store of compiled JMS message selectors, each registered with an object of the caller's.
 * eval evaluates every selector on a message, each expression that several selectors share only
 * once, and returns the objects whose selectors are TRUE; FALSE and unknown do not select.
 */
public final class Query
{
  private final Format m_format = new Format();

  private final ExpressionVector m_exprs = new ExpressionVector();

  private final QueryVector m_queries = new QueryVector();

  /**
   * Compiles selector and registers it for obj, which must not be registered yet.
   *
   * @exception GeneralException a QuerySyntaxException or QuerySemanticException for a selector
   *            that is not valid
   */
  public void addQuery( String selector, Object obj ) throws GeneralException
  {
    IBooleanExpression expr = new QueryParser( this, selector ).parse();
    m_queries.addQuery( m_exprs.addNewExpr( expr ), obj );
  }

  /**
   * Puts into trueObjects, after clearing it, the objects whose selectors select msg.
   */
  public void eval( Message msg, Vector trueObjects ) throws GeneralException
  {
    m_exprs.evaluate( msg );
    m_queries.eval( trueObjects );
  }

  /**
   * False when a selector reads a field whose value the provider sets on delivery, so that its
   * result at sending may differ from the one at delivery.
   */
  public boolean isIdempotent()
  {
    for ( Iterator iter = m_exprs.exprs.iterator(); iter.hasNext(); )
    {
      Object expr = iter.next();
      if ( expr instanceof FieldName && ( (FieldName) expr ).getAccess().changesOnDelivery() )
        return false;
    }
    return true;
  }

  Format getFormat()
  {
    return m_format;
  }

  /**
   * @exception NoSuchFieldException name is no field of the format
   * @exception UnsupportedFieldException name is a field queries cannot read
   */
  FieldAccess getFieldAccess( String name ) throws NoSuchFieldException, UnsupportedFieldException
  {
    FormatField field = m_format.lookupField( name );
    if ( field == null )
      throw new NoSuchFieldException( name );
    if ( !field.isSelectable() )
      throw new UnsupportedFieldException( name + " cannot be read by a selector" );
    return new FieldAccess( name );
  }

  /**
   * The value of c as a digit of the base (at most 16), or -1 when it is none.
   */
  static int isAsciiDigit( char c, int base )
  {
    int digit;
    if ( c >= '0' && c <= '9' )
      digit = c - '0';
    else if ( c >= 'a' && c <= 'f' )
      digit = c - 'a' + 10;
    else if ( c >= 'A' && c <= 'F' )
      digit = c - 'A' + 10;
    else
      return -1;
    return ( digit < base ) ? digit : -1;
  }

  static QuerySemanticException semanticError( String message )
  {
    return new QuerySemanticException( message );
  }
}
