package oracle.oc4j.admin.jmx.server.mbeans;

import java.text.ParseException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Sample MBean used for testing.
 */
public interface TesterMBean
{
  /**
   * a method that could be invoked through the JMX layer
   */
  public void fireEvent();

  /**
   * an attribute setter that could be invoked through the JMX layer
   */
  public void setCount(Integer count);

  /**
   * an attribute getter that could be invoked through the JMX layer
   */
  public Integer getCount();

  /**
   * an attribute setter that could be invoked through the JMX layer
   */
  public void setThreshold(Integer threshold);

  /**
   * an attribute getter that could be invoked through the JMX layer
   */
  public Integer getThreshold();

  /**
   *  increment the internal count by the given value
   * 
   * @param incr the increment to be added
   * 
   * @return the resulting increment
   */
  public Integer increment(Integer incr);

  /**
   *  increment the internal count by one
   *
   *@return    The increment value
   */
  public Integer increment();

  /**
   *  decrement the internal count by the given value
   *
   * @param dcr  the decrement to be added
   * @return        The decrement value result
   */
  public Integer decrement(Integer dcr);

  /**
   *  decrement the internal count by one
   *
   *@return    The decrement value result
   */
  public Integer decrement();

  /**
   *  method designed to test correct serialisation.
   *
   * @param hash  a hashtable passed as parameter
   * @param texte a string passed as parameter
   * @param nbr an integer passed as parameter
   *
   * @return a Vector holding the given parameters
   */
  public Vector checkSerialization(Hashtable hash, String texte, Integer nbr);

  /**
   *  test method that throw an exception and let's see how it is chained
   *  into the mbean viewer client
   *
   *@exception  ParseException
   */
  public void throwException()
            throws ParseException;

  /**
   *  test method that throw a runtime exception and let's see how it is chained
   *  into the mbean viewer client.
   */
  public void throwRuntimeException();

  /**
   *  register a temporary J2EEApplication MBean using the given parameter
   * 
   * @param appName name of the application to be registered
   *
   * @exception  Exception in case if error happened
   */
  public void registerApplication(String appName)
             throws Exception;

  /**
   *  unregister a temporary J2EEApplication MBean using the given parameter
   * 
   * @param appName name of the application to be unregistered
   *
   * @exception  Exception in case if error happened
   */
  public void unregisterApplication(String appName)
           throws Exception;

  /**
   *  register a temporary WebModule MBean using the given parameter
   * 
   * @param moduleName name of the module to be registered
   * @param appName name of the application that module is for
   *
   * @exception  Exception in case if error happened
   */
  public void registerWebModule(String moduleName, String appName) throws Exception;

  /**
   *  unregister a temporary WebModule MBean using the given parameter
   * 
   * @param moduleName name of the module to be unregistered
   * @param appName name of the application that module is for
   *
   * @exception  Exception in case if error happened
   */
  public void unregisterWebModule(String moduleName, String appName) throws Exception;
}
