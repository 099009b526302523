package com.dorbevel.gui.server;

/**
 * A server the console is connected to: its URL and the connection.
 */
public class Host
{
  private String url;
  private ApplicationServerInteractor interactor;

  public Host( String url, ApplicationServerInteractor interactor )
  {
    this.url = url;
    this.interactor = interactor;
  }

  public String getURL()
  {
    return url;
  }

  public ApplicationServerInteractor getInteractor()
  {
    return interactor;
  }
}
