package com.dorbevel.server.administration;

import java.rmi.Remote;

/**
 * The administration of one application.
 */
public interface ApplicationAdministrator
  extends Remote
{
}
