package com.dorbevel.server.multicastjms;

import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * Base of the consumers: the message selector they were created with and the listener that takes
 * their messages instead of receive().
 *
 * @see javax.jms.MessageConsumer
 */

public abstract class DorbevelMessageConsumer
  implements MessageConsumer
{
  protected String messageSelector;
  protected MessageListener messageListener;

  protected
  DorbevelMessageConsumer(String messageSelector)
  {
    this.messageSelector = messageSelector;
  }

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
