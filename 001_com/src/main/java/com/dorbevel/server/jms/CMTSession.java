package com.dorbevel.server.jms;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.XASession;

/**
 * Presents an XASession as a plain Session. The session's XA resource is handed to CMTBase once,
 * at construction. Every Session call below passes straight through to the wrapped session.
 */
public final class CMTSession extends CMTBase
  implements Session
{
  CMTSession(XASession sess)
  {
    // The XA resource is fetched here, before the session is stored, because the super call must
    // come first.
    super(sess.getXAResource());
    m_sess = sess;
  }

  //==========================================================================
  // UNWRAPPER
  //==========================================================================

  public XASession unwrap()
  {
    // Gives callers the XA session itself, for calls the Session interface does not expose.
    return m_sess;
  }

  public String toString()
  {
    return "CMTSession["+m_sess+"]";
  }

  //==========================================================================
  // METHODS DELEGATED TO UNDERLYING SESSION
  //==========================================================================

  public void close()
    throws JMSException
  {
    m_sess.close();
  }

  public void commit()
    throws JMSException
  {
    m_sess.commit();
  }

  public BytesMessage createBytesMessage()
    throws JMSException
  {
    return m_sess.createBytesMessage();
  }

  public MapMessage createMapMessage()
    throws JMSException
  {
    return m_sess.createMapMessage();
  }

  public Message createMessage()
    throws JMSException
  {
    return m_sess.createMessage();
  }

  public ObjectMessage createObjectMessage()
    throws JMSException
  {
    return m_sess.createObjectMessage();
  }

  public ObjectMessage createObjectMessage(Serializable body)
    throws JMSException
  {
    return m_sess.createObjectMessage(body);
  }

  public StreamMessage createStreamMessage()
    throws JMSException
  {
    return m_sess.createStreamMessage();
  }

  public TextMessage createTextMessage()
    throws JMSException
  {
    return m_sess.createTextMessage();
  }

  public TextMessage createTextMessage(String body)
    throws JMSException
  {
    return m_sess.createTextMessage(body);
  }

  public MessageListener getMessageListener()
    throws JMSException
  {
    return m_sess.getMessageListener();
  }

  public boolean getTransacted()
    throws JMSException
  {
    return m_sess.getTransacted();
  }

  public void recover()
    throws JMSException
  {
    m_sess.recover();
  }

  public void rollback()
    throws JMSException
  {
    m_sess.rollback();
  }

  public void run()
  {
    m_sess.run();
  }

  public void setMessageListener(MessageListener listener)
    throws JMSException
  {
    m_sess.setMessageListener(listener);
  }

  //==========================================================================
  // INSTANCE VARIABLES
  //==========================================================================

  private final XASession m_sess;
}
