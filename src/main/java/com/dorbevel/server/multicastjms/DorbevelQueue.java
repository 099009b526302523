package com.dorbevel.server.multicastjms;

import com.dorbevel.xml.XMLUtils;

import java.net.URL;

import javax.jms.Queue;

import org.w3c.dom.Node;

/**
 * A queue, known by its name. The server keeps its messages in memory.
 *
 * @see javax.jms.Queue
 */

public class DorbevelQueue
  extends DorbevelDestination
  implements Queue
{
  public
  DorbevelQueue(String name, String location)
  {
    super(name, location, null);
  }

  /**
   * From a &lt;queue name="" location=""&gt; element of jms.xml, with an optional
   * &lt;description&gt;; either attribute may be missing, which the configuration checks.
   */
  public
  DorbevelQueue(Node node, URL url)
  {
    super(XMLUtils.getNodeAttribute(node, "name"), XMLUtils.getNodeAttribute(node, "location"), null);

    for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      if(child.getNodeName().equals("description"))
        description = XMLUtils.getStringValue(child);
  }

  public
  String getQueueName()
  {
    return name;
  }
}
