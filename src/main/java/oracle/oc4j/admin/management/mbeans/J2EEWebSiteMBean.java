package oracle.oc4j.admin.management.mbeans;

/** Интерфейс MBean для представления web-приложения */
public interface J2EEWebSiteMBean extends J2EEStateManageableObject { 

  /** Дескриптор web-приложения */
  public String getdescriptor();

  /** Дисплейное имя web-приложения */
  public String getdisplayName();
  
}
