// Stands in for the JTS portability interface javax.jts.TransactionService (not in Java 17 nor in
// the JTA artifact): an ORB tells the transaction service about itself through identifyORB.
package javax.jts;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TSIdentification;

public interface TransactionService
{
  void identifyORB( ORB orb, TSIdentification identification, Properties properties );
}
