package com.dorbevel.server;

import java.io.Serializable;
import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * The Xid of a branch of a server transaction: the transaction's id bytes as global id and the
 * branch's bytes as qualifier.
 */
public class ApplicationServerTransactionID
  implements Xid, Serializable
{
  private static final char[] HEX = "0123456789abcdef".toCharArray();

  private int formatId;
  private byte[] globalTransactionId;
  private byte[] branchQualifier;

  public ApplicationServerTransactionID( int formatId, byte[] globalTransactionId, byte[] branchQualifier )
  {
    this.formatId = formatId;
    this.globalTransactionId = globalTransactionId;
    this.branchQualifier = branchQualifier;
  }

  public int getFormatId()
  {
    return formatId;
  }

  public byte[] getGlobalTransactionId()
  {
    return globalTransactionId;
  }

  public byte[] getBranchQualifier()
  {
    return branchQualifier;
  }

  /**
   * The global id in hexadecimal, then the branch qualifier in hexadecimal after a colon when it
   * has any bytes.
   */
  public String getIDString()
  {
    StringBuffer id = new StringBuffer();
    appendHex( id, globalTransactionId );

    if ( branchQualifier.length > 0 )
    {
      id.append( ':' );
      appendHex( id, branchQualifier );
    }

    return id.toString();
  }

  private static void appendHex( StringBuffer buffer, byte[] bytes )
  {
    for ( int i = 0; i < bytes.length; i++ )
      buffer.append( HEX[( bytes[i] >> 4 ) & 0xf] ).append( HEX[bytes[i] & 0xf] );
  }

  public boolean equals( Object o )
  {
    if ( !( o instanceof Xid ) )
      return false;

    Xid xid = (Xid) o;
    return formatId == xid.getFormatId() && Arrays.equals( globalTransactionId, xid.getGlobalTransactionId() ) && Arrays.equals( branchQualifier, xid.getBranchQualifier() );
  }

  public int hashCode()
  {
    return formatId ^ Arrays.hashCode( globalTransactionId ) ^ Arrays.hashCode( branchQualifier );
  }

  public String toString()
  {
    return getIDString();
  }
}
