/*
 * Abstract EJBObject base with no members, so subclasses implement everything.
 */
package com.dorbevel.server.ejb;

import javax.ejb.EJBObject;

public abstract class RemoteLocalSession implements EJBObject
{

}
