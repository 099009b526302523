// Part of the stand-in for the monitoring library (oracle.dms.console): what
// ApplicationServer.stateFactory() returns.
package oracle.dms.console;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.StateIntf;

public interface StateFactoryIntf
{
  /** Returns the state name of parent, first set to initial if new. */
  StateIntf create( NounIntf parent, String name, String units, String description, Object initial );
}
