package com.dorbevel.server.jms.filter;

/**
 * The description of one field of the message format: its type code, which PFieldName turns into
 * the typed field node, and whether queries may read it.
 */
final class FormatField
{
  static final int BOOLEAN = 1;
  static final int INTEGER = 2;
  static final int STRING = 3;
  static final int LONG = 4;
  static final int FLOAT = 5;
  static final int DOUBLE = 6;
  /**
   * The type is the one of the value each message holds.
   */
  static final int DYNAMIC = 7;

  private final int m_type;

  private final boolean m_selectable;

  FormatField( int type, boolean selectable )
  {
    m_type = type;
    m_selectable = selectable;
  }

  int getType()
  {
    return m_type;
  }

  boolean isSelectable()
  {
    return m_selectable;
  }
}
