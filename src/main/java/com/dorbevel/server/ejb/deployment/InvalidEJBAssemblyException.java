package com.dorbevel.server.ejb.deployment;

/**
 * A deployment descriptor breaks a rule of the EJB specification; the message names the section
 * of the specification (for example "22.5", the ejb-jar DTD) when one is given.
 */
public class InvalidEJBAssemblyException
  extends InstantiationException
{
  private String specSection;

  public InvalidEJBAssemblyException( String message, String specSection )
  {
    super( specSection == null ? message : message + " (see section " + specSection + " of the EJB specification)" );
    this.specSection = specSection;
  }

  /**
   * The section of the EJB specification the descriptor breaks, or null.
   */
  public String getSpecSection()
  {
    return specSection;
  }
}
