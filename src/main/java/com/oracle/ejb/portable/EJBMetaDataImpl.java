package com.oracle.ejb.portable;

import com.dorbevel.server.ejb.DorbevelEJBMetaData;

import javax.ejb.EJBHome;

/**
 * The metadata a remote home gives its IIOP clients: the home is the stub of its IIOP reference
 * (POAProtocolMgr.getStub), so the metadata travels to clients of any ORB.
 */
public class EJBMetaDataImpl
  extends DorbevelEJBMetaData
{
  public EJBMetaDataImpl( Object homeStub, Class homeInterfaceClass, Class remoteInterfaceClass, Class primaryKeyClass, boolean isSession, boolean isStatelessSession )
  {
    super( (EJBHome) homeStub, remoteInterfaceClass, homeInterfaceClass, primaryKeyClass, isSession, isStatelessSession, 0, 0 );
  }
}
