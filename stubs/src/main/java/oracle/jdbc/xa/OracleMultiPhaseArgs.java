/*
 * Stand-in for the vendor JDBC driver's oracle.jdbc.xa.OracleMultiPhaseArgs: the arguments of one
 * two-phase operation over several branches, sent to the database as bytes.
 */
package oracle.jdbc.xa;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class OracleMultiPhaseArgs
{
  private final int action;

  private final int count;

  private final Vector xids;

  private final Vector dblinks;

  /**
   * @param count the number of branches
   * @param xids per branch its format id (Integer), global transaction id and branch qualifier
   *   (byte[])
   * @param dblinks per branch the database link (String)
   */
  public OracleMultiPhaseArgs( int action, int count, Vector xids, Vector dblinks )
  {
    this.action = action;
    this.count = count;
    this.xids = xids;
    this.dblinks = dblinks;
  }

  /**
   * The action and the count as ints, then per branch: the format id as an int, the two ids each as
   * an int length and the bytes, the link in modified UTF-8 (DataOutput.writeUTF).
   */
  public byte[] toByteArray()
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream( bytes );
    try
    {
      out.writeInt( action );
      out.writeInt( count );
      for ( int i = 0; i < count; i++ )
      {
        out.writeInt( ( (Integer)xids.get( 3 * i ) ).intValue() );
        for ( int id = 1; id <= 2; id++ )
        {
          byte[] value = (byte[])xids.get( 3 * i + id );
          out.writeInt( value.length );
          out.write( value );
        }
        out.writeUTF( (String)dblinks.get( i ) );
      }
    }
    catch ( IOException e )
    {
      throw new IllegalStateException( e );
    }
    return bytes.toByteArray();
  }
}
