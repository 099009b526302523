package oracle.oc4j.admin.management.mbeans;

import javax.management.ObjectName;

/** Интерфейс MBean представляющего JDBCDataSource */
public interface JDBCDataSourceMBean extends J2EEResource {  
  
  /**
   * @return An ObjectName for the JDBCDriver for this data source
   */
  ObjectName getjdbcDriver();
  
}
