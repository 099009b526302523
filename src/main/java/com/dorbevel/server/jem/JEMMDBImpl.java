package com.dorbevel.server.jem;

/**
 * The ejb-class of the JEM bridge bean (jemBridgeBean) that EJBPackage adds to every ejb-jar. The
 * bean is never instantiated: its home (MessageDrivenHome) hands the work to a JEMServerExtension
 * instead of creating bean instances, and without JEM deployments the bean is dropped before its
 * home is made. The class is loaded when the bean's descriptor is initialized.
 */
public class JEMMDBImpl
{
}
