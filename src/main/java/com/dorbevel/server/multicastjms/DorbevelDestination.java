package com.dorbevel.server.multicastjms;

import java.io.Serializable;

import javax.jms.Destination;
import javax.jms.Queue;
import javax.jms.Topic;

import oracle.oc4j.admin.management.callbackinterfaces.JMSResourceCallBackIf;

/**
 * A topic or queue, known to the server by its name; the location is where jms.xml binds it (null
 * for one a session made by name). It travels inside the messages sent to it, and is what the
 * JMSResource management bean of jms.xml's entry shows.
 */
public abstract class DorbevelDestination
  implements Destination, Serializable, JMSResourceCallBackIf
{
  protected String name;
  protected String location;
  protected String description;

  protected
  DorbevelDestination(String name, String location, String description)
  {
    this.name = name;
    this.location = location;
    this.description = description;
  }

  public
  String getLocation()
  {
    return location;
  }

  public
  String getResourceName()
  {
    return name;
  }

  public
  String getDescription()
  {
    return description;
  }

  public
  boolean isQueue()
  {
    return this instanceof Queue;
  }

  public
  boolean isTopic()
  {
    return this instanceof Topic;
  }

  public
  String toString()
  {
    return name;
  }
}
