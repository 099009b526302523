/*
 * Declares the operating-system services the program asks for: checking whether a service can be
 * installed, installing one, and creating a shortcut.
 */
package com.dorbevel.platform;

public interface Platform
{
  public boolean canInstallService();

  public void installService(
    String serviceName,
    String installDesc,
    String iostartCmd,
    String serviceStartOptions
  );
  
  public void createShortcut(
    String linkFileName,
    String targetFileName,
    String targetArguments,
    String linkDescription,
    String linkWorkingDirectory
  );
}
