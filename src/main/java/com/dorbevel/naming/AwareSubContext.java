package com.dorbevel.naming;

import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.util.LengthContainer;

import java.io.IOException;

import javax.naming.Context;

/**
 * A sub-context that also answers modification times and lengths of its entries, by asking the
 * context it lies in under the full path. A context that keeps neither gives 0 (unknown).
 */
public class AwareSubContext extends SubContext
  implements LastModifiedContainer, LengthContainer
{
  public AwareSubContext( Context context, String root )
  {
    super( context, root );
  }

  public long getLastModified( String name ) throws IOException
  {
    if( context instanceof LastModifiedContainer )
      return ( (LastModifiedContainer) context ).getLastModified( root.concat( name ) );
    else
      return 0;
  }

  public boolean setLastModified( String name, long time ) throws IOException
  {
    if( context instanceof LastModifiedContainer )
      return ( (LastModifiedContainer) context ).setLastModified( root.concat( name ), time );
    else
      return false;
  }

  public long getLength( String name ) throws IOException
  {
    if( context instanceof LengthContainer )
      return ( (LengthContainer) context ).getLength( root.concat( name ) );
    else
      return 0;
  }
}
