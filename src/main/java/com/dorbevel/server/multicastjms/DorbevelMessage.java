package com.dorbevel.server.multicastjms;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;

/**
 * A message without a body: the JMS header fields and the properties. It is serialized as a whole
 * when it is published, so its properties travel with it. Property values are read with the
 * conversions JMS allows: a String is parsed into the type asked for, a smaller integer type
 * widens, and any value reads as a String. A property that is not set reads as null, false, or the
 * exception parsing null gives for the numeric types.
 *
 * @see javax.jms.Message
 */

public class DorbevelMessage
  implements Message, Serializable
{
  /**
   * Id of the connection that published the message; for a multicast connection the node's vmid.
   * A subscriber with noLocal drops the messages whose sender is its own connection's client id.
   */
  long sender;

  protected String messageID;
  protected long timestamp;
  protected String correlationID;
  protected Destination replyTo;
  protected Destination destination;
  protected int deliveryMode = DeliveryMode.PERSISTENT;
  protected boolean redelivered;
  protected String type;
  protected long expiration;
  protected int priority = DEFAULT_PRIORITY;

  protected Map properties = new HashMap();

  public
  String getJMSMessageID()
  {
    return messageID;
  }

  public
  void setJMSMessageID(String id)
  {
    messageID = id;
  }

  public
  long getJMSTimestamp()
  {
    return timestamp;
  }

  public
  void setJMSTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

  public
  byte[] getJMSCorrelationIDAsBytes()
  {
    return correlationID == null ? null : correlationID.getBytes(StandardCharsets.ISO_8859_1);
  }

  public
  void setJMSCorrelationIDAsBytes(byte[] correlationID)
  {
    this.correlationID = correlationID == null ? null : new String(correlationID, StandardCharsets.ISO_8859_1);
  }

  public
  String getJMSCorrelationID()
  {
    return correlationID;
  }

  public
  void setJMSCorrelationID(String correlationID)
  {
    this.correlationID = correlationID;
  }

  public
  Destination getJMSReplyTo()
  {
    return replyTo;
  }

  public
  void setJMSReplyTo(Destination replyTo)
  {
    this.replyTo = replyTo;
  }

  public
  Destination getJMSDestination()
  {
    return destination;
  }

  public
  void setJMSDestination(Destination destination)
  {
    this.destination = destination;
  }

  public
  int getJMSDeliveryMode()
  {
    return deliveryMode;
  }

  public
  void setJMSDeliveryMode(int deliveryMode)
  {
    this.deliveryMode = deliveryMode;
  }

  public
  boolean getJMSRedelivered()
  {
    return redelivered;
  }

  public
  void setJMSRedelivered(boolean redelivered)
  {
    this.redelivered = redelivered;
  }

  public
  String getJMSType()
  {
    return type;
  }

  public
  void setJMSType(String type)
  {
    this.type = type;
  }

  public
  long getJMSExpiration()
  {
    return expiration;
  }

  public
  void setJMSExpiration(long expiration)
  {
    this.expiration = expiration;
  }

  public
  int getJMSPriority()
  {
    return priority;
  }

  public
  void setJMSPriority(int priority)
  {
    this.priority = priority;
  }

  public
  void clearProperties()
  {
    properties.clear();
  }

  public
  boolean propertyExists(String name)
  {
    return properties.containsKey(name);
  }

  /**
   * The property as text for parsing into another type: null when it is not set, the String
   * itself, or a MessageFormatException for a value of a type that does not convert.
   */
  private
  String parseable(String name, String type)
    throws MessageFormatException
  {
    Object value = properties.get(name);

    if(value == null || value instanceof String)
      return (String) value;

    throw new MessageFormatException("Property '" + name + "' is a " + value.getClass().getName() + ", not convertible to " + type);
  }

  public
  boolean getBooleanProperty(String name)
    throws JMSException
  {
    Object value = properties.get(name);

    if(value instanceof Boolean)
      return ((Boolean) value).booleanValue();

    return Boolean.valueOf(parseable(name, "boolean")).booleanValue();
  }

  public
  byte getByteProperty(String name)
    throws JMSException
  {
    Object value = properties.get(name);

    if(value instanceof Byte)
      return ((Byte) value).byteValue();

    return Byte.parseByte(parseable(name, "byte"));
  }

  public
  short getShortProperty(String name)
    throws JMSException
  {
    Object value = properties.get(name);

    if(value instanceof Byte || value instanceof Short)
      return ((Number) value).shortValue();

    return Short.parseShort(parseable(name, "short"));
  }

  public
  int getIntProperty(String name)
    throws JMSException
  {
    Object value = properties.get(name);

    if(value instanceof Byte || value instanceof Short || value instanceof Integer)
      return ((Number) value).intValue();

    return Integer.parseInt(parseable(name, "int"));
  }

  public
  long getLongProperty(String name)
    throws JMSException
  {
    Object value = properties.get(name);

    if(value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long)
      return ((Number) value).longValue();

    return Long.parseLong(parseable(name, "long"));
  }

  public
  float getFloatProperty(String name)
    throws JMSException
  {
    Object value = properties.get(name);

    if(value instanceof Float)
      return ((Float) value).floatValue();

    return Float.parseFloat(parseable(name, "float"));
  }

  public
  double getDoubleProperty(String name)
    throws JMSException
  {
    Object value = properties.get(name);

    if(value instanceof Float || value instanceof Double)
      return ((Number) value).doubleValue();

    return Double.parseDouble(parseable(name, "double"));
  }

  public
  String getStringProperty(String name)
  {
    Object value = properties.get(name);

    return value == null ? null : value.toString();
  }

  public
  Object getObjectProperty(String name)
  {
    return properties.get(name);
  }

  public
  Enumeration getPropertyNames()
  {
    return Collections.enumeration(properties.keySet());
  }

  public
  void setBooleanProperty(String name, boolean value)
  {
    properties.put(name, Boolean.valueOf(value));
  }

  public
  void setByteProperty(String name, byte value)
  {
    properties.put(name, Byte.valueOf(value));
  }

  public
  void setShortProperty(String name, short value)
  {
    properties.put(name, Short.valueOf(value));
  }

  public
  void setIntProperty(String name, int value)
  {
    properties.put(name, Integer.valueOf(value));
  }

  public
  void setLongProperty(String name, long value)
  {
    properties.put(name, Long.valueOf(value));
  }

  public
  void setFloatProperty(String name, float value)
  {
    properties.put(name, Float.valueOf(value));
  }

  public
  void setDoubleProperty(String name, double value)
  {
    properties.put(name, Double.valueOf(value));
  }

  public
  void setStringProperty(String name, String value)
  {
    properties.put(name, value);
  }

  public
  void setObjectProperty(String name, Object value)
  {
    properties.put(name, value);
  }

  /**
   * Nothing to do here: a queue message is acknowledged as it reaches the application, or with its
   * session's transaction (CLIENT_ACKNOWLEDGE acts as AUTO_ACKNOWLEDGE), and a topic's messages are
   * not kept.
   */
  public
  void acknowledge()
  {
  }

  /**
   * This message has no body.
   */
  public
  void clearBody()
  {
  }
}
