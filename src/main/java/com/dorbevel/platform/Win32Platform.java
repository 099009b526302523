/*
 * Does nothing on any call: canInstallService reports false, and installService and createShortcut
 * return without acting.
 */
package com.dorbevel.platform;

/**
 * This implementation behaves like a GenericPlatform.
 */
public class Win32Platform
  implements Platform
{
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
