package com.dorbevel.server.multicastjms;

import javax.jms.Topic;

/**
 * A topic, known by its name.
 *
 * @see javax.jms.Topic
 */

public class DorbevelTopic
  extends DorbevelDestination
  implements Topic
{
  public
  DorbevelTopic(String name, String location)
  {
    super(name, location, null);
  }

  public
  String getTopicName()
  {
    return name;
  }
}
