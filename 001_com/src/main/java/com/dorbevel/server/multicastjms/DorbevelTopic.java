package com.dorbevel.server.multicastjms;

import java.io.Serializable;

import javax.jms.Topic;

/**
 * A topic, known by its name; the location is where jms.xml binds it. It travels inside the
 * messages published to it.
 *
 * @see javax.jms.Topic
 */

public class DorbevelTopic
  implements Topic, Serializable
{
  protected String name;
  protected String location;

  public
  DorbevelTopic(String name, String location)
  {
    this.name = name;
    this.location = location;
  }

  public
  String getTopicName()
  {
    return name;
  }

  public
  String toString()
  {
    return name;
  }
}
