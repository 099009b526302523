package com.dorbevel.platform;

/**
 * Tries to be the lowest common denominator of OS
 * support.
 */
public class GenericPlatform
  implements Platform
{
  /**
   * Supports no services or shortcuts. canInstallService returns false and the other methods do
   * nothing.
   */
  public boolean canInstallService()
  {
    return false;
  }
  
  public void installService(
    String serviceName,
    String installDesc,
    String iostartCmd,
    String options
  )
  {
  }

  public void createShortcut(
    String title,
    String kommand,
    String params,
    String description,
    String startIn
  )
  {
  }

}
