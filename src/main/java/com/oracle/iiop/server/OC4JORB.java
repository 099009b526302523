package com.oracle.iiop.server;

import com.sun.corba.ee.internal.POA.POAORB;

import org.omg.CORBA.Policy;
import org.omg.CORBA.UserException;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * The server's ORB, which IIOPServer names as org.omg.CORBA.ORBClass.
 */
public class OC4JORB
  extends POAORB
{
  private IIOPServerConfig config;

  public void setConfig( IIOPServerConfig config )
  {
    this.config = config;
  }

  /**
   * The root naming context of the server's name service. A DelegateNameService serves it and every
   * context below it, as the default servant of a POA of their own.
   */
  public static org.omg.CORBA.Object initializeRootNamingContext( POAORB orb )
    throws UserException
  {
    POA rootPOA = POAHelper.narrow( orb.resolve_initial_references( "RootPOA" ) );
    Policy[] policies = {
      rootPOA.create_id_assignment_policy( IdAssignmentPolicyValue.USER_ID ),
      rootPOA.create_id_uniqueness_policy( IdUniquenessPolicyValue.MULTIPLE_ID ),
      rootPOA.create_servant_retention_policy( ServantRetentionPolicyValue.NON_RETAIN ),
      rootPOA.create_request_processing_policy( RequestProcessingPolicyValue.USE_DEFAULT_SERVANT )
    };
    POA poa = rootPOA.create_POA( "NameService", rootPOA.the_POAManager(), policies );
    poa.set_servant( new DelegateNameService( poa ) );
    rootPOA.the_POAManager().activate();
    return poa.create_reference_with_id( DelegateNameService.ROOT, NamingContextExtHelper.id() );
  }
}
