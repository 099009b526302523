package com.dorbevel.server.jms.filter;

import javax.jms.Message;

/**
 * A field of the message, read through its FieldAccess. Fields with equal names are one shared
 * node.
 */
abstract class FieldName extends Expression
{
  private final String m_name;

  private final FieldAccess m_access;

  private final int m_type;

  FieldName( String name, FieldAccess access, int type )
  {
    super( name, new Expression[0] );
    m_name = name;
    m_access = access;
    m_type = type;
  }

  int getType()
  {
    return m_type;
  }

  Object compute( Message msg ) throws QueryTypeException
  {
    return m_access.get( msg );
  }

  FieldAccess getAccess()
  {
    return m_access;
  }

  public String toString()
  {
    return m_name;
  }
}
