package com.dorbevel.server.jms.filter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.Message;

import com.dorbevel.server.jms.MessageSelector;

/**
 * Test messages: a javax.jms.Message whose header getters (getJMSPriority ...) and
 * getObjectProperty read a map of names to values. Headers default to persistent delivery,
 * priority 4 and timestamp 0; a property not in the map is missing.
 */
final class Messages
{
  private Messages()
  {
  }

  /**
   * A message with the given names and values, alternating.
   */
  static Message message( Object... namesAndValues )
  {
    final Map fields = new HashMap();
    fields.put( "JMSDeliveryMode", Integer.valueOf( DeliveryMode.PERSISTENT ) );
    fields.put( "JMSPriority", Integer.valueOf( Message.DEFAULT_PRIORITY ) );
    fields.put( "JMSTimestamp", Long.valueOf( 0 ) );
    for ( int i = 0; i < namesAndValues.length; i += 2 )
      fields.put( namesAndValues[i], namesAndValues[i + 1] );
    return (Message) Proxy.newProxyInstance( Message.class.getClassLoader(),
      new Class[] { Message.class }, new InvocationHandler()
      {
        public Object invoke( Object proxy, Method method, Object[] args )
        {
          String name = method.getName();
          if ( name.equals( "getObjectProperty" ) )
            return fields.get( args[0] );
          if ( name.startsWith( "getJMS" ) )
            return fields.get( name.substring( 3 ) );
          throw new UnsupportedOperationException( name );
        }
      } );
  }

  static boolean selects( String selector, Message msg ) throws InvalidSelectorException
  {
    return MessageSelector.getSelector( selector ).selects( msg );
  }
}
