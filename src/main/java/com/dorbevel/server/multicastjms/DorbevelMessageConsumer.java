package com.dorbevel.server.multicastjms;

import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * Base of the consumers: the message selector they were created with and the listener that takes
 * their messages instead of receive(). Their session or connection hands them their messages.
 *
 * @see javax.jms.MessageConsumer
 */

public abstract class DorbevelMessageConsumer
  implements MessageConsumer
{
  protected String messageSelector;
  protected MessageListener messageListener;

  /**
   * The name of the topic or queue, set by the session that made the consumer.
   */
  String destinationName;

  protected
  DorbevelMessageConsumer(String messageSelector)
  {
    this.messageSelector = messageSelector;
  }

  /**
   * A message for this consumer.
   */
  abstract
  void addMessage(DorbevelMessage m);

  public
  String getMessageSelector()
  {
    return messageSelector;
  }

  public
  MessageListener getMessageListener()
  {
    return messageListener;
  }

  public
  void setMessageListener(MessageListener listener)
  {
    messageListener = listener;
  }
}
