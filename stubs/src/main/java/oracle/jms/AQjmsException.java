// Stands in for the database queue JMS provider's exception (oracle.jms.AQjmsException): a
// JMSException that carries the provider's error number.
package oracle.jms;

import javax.jms.JMSException;

public class AQjmsException extends JMSException
{
  private final int errorNumber;

  public AQjmsException( String reason, int errorNumber )
  {
    super( reason, String.valueOf( errorNumber ) );
    this.errorNumber = errorNumber;
  }

  public int getErrorNumber()
  {
    return errorNumber;
  }
}
