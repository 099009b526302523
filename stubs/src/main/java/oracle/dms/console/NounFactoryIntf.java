// Stands in for the monitoring library's noun factory interface
// (oracle.dms.console.NounFactoryIntf).
package oracle.dms.console;

import oracle.dms.instrument.NounIntf;

public interface NounFactoryIntf
{
  /** Returns the noun at path, or null. */
  NounIntf get( String path );

  /** Returns the child noun name of parent, made if missing. */
  NounIntf create( NounIntf parent, String name, String type );
}
