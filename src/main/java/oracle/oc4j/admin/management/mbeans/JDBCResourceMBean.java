package oracle.oc4j.admin.management.mbeans;

import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;
import oracle.oc4j.admin.management.callbackinterfaces.JDBCResourceCallBackIf;

/** Интерфейс MBean представляющего пул JDBCResource объекты */
public interface JDBCResourceMBean extends J2EEResource,
                                           JDBCResourceCallBackIf {

   /**
    * The ObjectName to the JDBCDatasource provided by this
    * Connection Factory.
    */
   ObjectName[] getjdbcDataSources() 
    throws JMXException;

}
