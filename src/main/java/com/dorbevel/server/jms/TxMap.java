package com.dorbevel.server.jms;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The transaction numbers of the sessions that write to persistence files, and the log that tells
 * which of them committed. A persistence file marks what a session enqueues or dequeues with the
 * session's number (getTx); before the destinations commit, commit writes an "open" record of the
 * number to the log, and done a "done" record after them. When the server starts again, the
 * destinations recover their files against this log (isCommitted): a number that was logged as
 * open but not done committed, so its enqueues stay and its dequeues go, and every other number's
 * enqueues go and dequeues come back. Once all files are recovered no page holds a number any more
 * and recovered empties the log. Without a file the log is kept in memory only.
 */
final class TxMap
{
  private final File m_file;
  private RandomAccessFile m_raf;
  private final Map m_txs = new HashMap();       // txid -> Integer
  private final Set m_committed = new HashSet(); // Integer of the log's open, not done, numbers
  private int m_next = 1;

  TxMap( File file )
    throws IOException
  {
    m_file = file;
    if ( m_file == null )
      return;

    m_raf = new RandomAccessFile( m_file, "rw" );
    try
    {
      for ( ;; )
      {
        byte magic = m_raf.readByte();
        Integer tx = new Integer( m_raf.readInt() );
        if ( magic == ServerFile.STORE_XOPEN )
          m_committed.add( tx );
        else if ( magic == ServerFile.STORE_XDONE )
          m_committed.remove( tx );
        m_next = Math.max( m_next, tx.intValue() + 1 );
      }
    }
    catch ( EOFException e )
    {
      // a record cut short by a crash is dropped with the rest of the file
      m_raf.setLength( m_raf.getFilePointer() - ( m_raf.getFilePointer() % RECORD_SIZE ) );
    }
  }

  public String toString()
  {
    return "TxMap[" + ( m_file == null ? "memory" : m_file.toString() ) + "]";
  }

  /**
   * The number of the session's transaction, given it on first use; -1 without a session.
   */
  synchronized int getTx( String txid )
    throws IOException
  {
    if ( JMSUtils.isNull( txid ) )
      return -1;

    Integer tx = (Integer) m_txs.get( txid );
    if ( tx == null )
    {
      tx = new Integer( m_next++ );
      m_txs.put( txid, tx );
    }
    return tx.intValue();
  }

  synchronized boolean isCommitted( int tx )
    throws IOException
  {
    return m_committed.contains( new Integer( tx ) );
  }

  /**
   * Logs the session's transaction as committing, before its destinations commit; -1 when the
   * session wrote to no persistence file.
   */
  synchronized int commit( String txid )
    throws IOException
  {
    Integer tx = (Integer) m_txs.get( txid );
    if ( tx == null )
      return -1;

    m_committed.add( tx );
    write( ServerFile.STORE_XOPEN, tx.intValue() );
    return tx.intValue();
  }

  /**
   * Logs the commit of the session's transaction as done and forgets the session.
   */
  synchronized void done( String txid, int tx )
    throws IOException
  {
    m_txs.remove( txid );
    if ( tx < 0 )
      return;

    m_committed.remove( new Integer( tx ) );
    write( ServerFile.STORE_XDONE, tx );
  }

  /**
   * Forgets the session after a rollback.
   */
  synchronized void clear( String txid )
  {
    m_txs.remove( txid );
  }

  /**
   * Called once every persistence file has been recovered: they hold no transaction numbers any
   * more, so the log starts empty.
   */
  synchronized void recovered()
    throws IOException
  {
    m_committed.clear();
    if ( m_raf != null )
    {
      m_raf.setLength( 0 );
      m_raf.getFD().sync();
    }
  }

  synchronized void close()
    throws IOException
  {
    if ( m_raf != null )
    {
      m_raf.close();
      m_raf = null;
    }
  }

  private void write( byte magic, int tx )
    throws IOException
  {
    if ( m_raf == null )
      return;

    m_raf.seek( m_raf.length() );
    m_raf.writeByte( magic );
    m_raf.writeInt( tx );
    m_raf.getFD().sync();
  }

  private static final int RECORD_SIZE = 5;
}
