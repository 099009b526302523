// Part of the stand-in for the monitoring library (oracle.dms.console): what
// ApplicationServer.phaseEventFactory() returns.
package oracle.dms.console;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.PhaseEventIntf;

public interface PhaseEventFactoryIntf
{
  /** Returns the phase event name of parent. */
  PhaseEventIntf create( NounIntf parent, String name, String description );
}
