/*
 * Holds one remote server's address, port, credentials, tunnel path and secure flag, read from the
 * attributes of a server XML element, and writes them back as such an element. The host attribute
 * is required and resolved at construction, so a missing or unknown host fails construction rather
 * than later use.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.w3c.dom.Node;

public class RMIServerInfo implements XMLizable
{
  protected InetAddress address;
  protected int         port;
  protected String      username;
  protected String      password;
  protected String      application;
  protected String      httpTunnelPath;
  protected boolean     secure;

  public RMIServerInfo(Node parent)
         throws InstantiationException
  {
    this.username  = XMLUtils.getNodeAttribute(parent, "username");
    this.password  = XMLUtils.getNodeAttribute(parent, "password");
    this.httpTunnelPath = XMLUtils.getNodeAttribute(parent, "http-path");
    this.secure = "true".equalsIgnoreCase(XMLUtils.getNodeAttribute(parent, "secure"));
    
    String serverName = XMLUtils.getNodeAttribute(parent, "host");

    if (serverName == null)
    {
      throw new InstantiationException("No host attribute set for <server> tag");
    }
    
    try
    {
      this.address = InetAddress.getByName(serverName);
    }
    catch (UnknownHostException e)
    {
      throw new InstantiationException("Unknown Host in server tag: " + serverName);
    }
    
    String port = XMLUtils.getNodeAttribute(parent, "port");

    // An absent or non-numeric port falls back to 23791.
    this.port = 23791;
    if (port != null)
    {
      try
      {
        this.port = Integer.parseInt(port);
      }
      catch (NumberFormatException e)
      {
      }
    }
  }
  
  public void writeXML(PrintWriter out, String indention)
  {
    out.print(indention + "<server");

    if (username != null)
    {
      out.print(" username=\"" + XMLUtils.encode(username) + "\"");
    }
    
    if (password != null)
    {
      out.print(" password=\"" + XMLUtils.encode(password) + "\"");
    }

    if (address != null)
    {
      // Written as the resolved host name, which can differ from the string originally given.
      out.print(" host=\"" + XMLUtils.encode(address.getHostName()) + "\"");
    }    

    out.print(" port=\"" + port + "\"");

    if (httpTunnelPath != null)
    {
      out.print(" http-path=\"" + XMLUtils.encode(httpTunnelPath) + "\"");
      // secure is written only together with http-path, so a secure flag without a path is not
      // written back.
      if (secure) out.print(" secure=\"true\"");
    }
    
    out.println(" />");    
  }  
  
}
