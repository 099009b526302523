// Stands in for the monitoring library's console (oracle.dms.console.DMSConsole): the entry to the
// in-memory metric tree of oracle.dms.instrument, its factories and the request trace.
package oracle.dms.console;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.PhaseEvent;
import oracle.dms.instrument.PhaseEventIntf;
import oracle.dms.instrument.State;
import oracle.dms.instrument.StateIntf;
import oracle.dms.instrument.TransTrace;
import oracle.dms.instrument.TransTraceIntf;

/**
 * One shared instance hands out a single trace and three factories, each passing its arguments
 * straight to the static get or create methods of Noun, State and PhaseEvent.
 */
public class DMSConsole
{
  private static final DMSConsole CONSOLE = new DMSConsole();

  private final TransTraceIntf transTrace = new TransTrace();

  private final NounFactoryIntf nounFactory = new NounFactoryIntf()
  {
    public NounIntf get( String path )
    {
      return Noun.get( path );
    }

    public NounIntf create( NounIntf parent, String name, String type )
    {
      return Noun.create( parent, name, type );
    }
  };

  private final StateFactoryIntf stateFactory = new StateFactoryIntf()
  {
    public StateIntf create( NounIntf parent, String name, String units, String description, Object initial )
    {
      return State.create( parent, name, units, description, initial );
    }
  };

  private final PhaseEventFactoryIntf phaseEventFactory = new PhaseEventFactoryIntf()
  {
    public PhaseEventIntf create( NounIntf parent, String name, String description )
    {
      return PhaseEvent.create( parent, name, description );
    }
  };

  public static DMSConsole getDMSConsole()
  {
    return CONSOLE;
  }

  public TransTraceIntf getTransTrace()
  {
    return transTrace;
  }

  public NounFactoryIntf getNounFactory()
  {
    return nounFactory;
  }

  public StateFactoryIntf getStateFactory()
  {
    return stateFactory;
  }

  public PhaseEventFactoryIntf getPhaseEventFactory()
  {
    return phaseEventFactory;
  }
}
