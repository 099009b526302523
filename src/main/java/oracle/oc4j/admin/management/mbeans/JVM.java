package oracle.oc4j.admin.management.mbeans;

import com.dorbevel.server.OC4JServer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.j2ee.statistics.Stats;

import oracle.oc4j.admin.management.callbackinterfaces.JVMCallBackIf;
import oracle.oc4j.admin.management.shared.statistic.JVMStatsImpl;

/**
 * The JVM Managed Object represents a JVM instance hosting resources 
 * that we manage.
 */
public class JVM extends J2EEManagedObjectBase 
  implements JVMMBean {

  private String name_ = null;
  /**
   * JVM keys on a server name of its own, defaulting to "standalone" when none is given.
   */
  private String j2eeServerName_ = null;
  private JVMCallBackIf callback_ = null;

  public JVM(JVMCallBackIf callback, String domain, String jvmName, 
             String j2eeSeverName) {
    super(domain);
    callback_ = callback;
    name_ = jvmName;
    j2eeServerName_ = j2eeSeverName;
    setBaseObjectName(":j2eeType=JVM" + ",name=" + name_ + 
                      ",J2EEServer=" + j2eeServerName_);
  }

  /**
   * Without a domain argument, the parent's no-argument constructor supplies it.
   */
  public JVM(JVMCallBackIf callback, String jvmName, String j2eeSeverName) {
    callback_ = callback;
    name_ = jvmName;
    j2eeServerName_ = j2eeSeverName;
    setBaseObjectName(":j2eeType=JVM" + ",name=" + name_ + 
                      ",J2EEServer=" + j2eeServerName_);
  }

  public JVM(JVMCallBackIf callback, String jvmName) {
    callback_ = callback;
    name_ = jvmName;
    j2eeServerName_ = "standalone";
    setBaseObjectName(":j2eeType=JVM" + ",name=" + name_ + 
                      ",J2EEServer=" + j2eeServerName_);
  }

  public JVM(JVMCallBackIf callback) {
    callback_ = callback;
    // These defaults give the base name ":j2eeType=JVM,name=single,J2EEServer=standalone".
    name_ = "single";
    j2eeServerName_ = "standalone";
    setBaseObjectName(":j2eeType=JVM" + ",name=" + name_ + 
                      ",J2EEServer=" + j2eeServerName_);
  }

  /** Возвращает версию JVM.*/
  public String getjavaVersion() {
    return System.getProperty("java.version");
  }

  /** Возвращает вендора JVM.*/
  public String getjavaVendor() {
    return System.getProperty("java.vendor");
  }

  /** Возвращает имя системы, где запущена JVM.
   * @throws UnknownHostException если система не может определить имя
   * @throws SecurityException если нет привелегий для определения имени  
   */
  public String getnode() throws UnknownHostException, SecurityException {
    // InetAddress.toString gives the host name, a slash, then the textual IP address.
    return InetAddress.getLocalHost().toString();
  }

  /**
   * Возвращает переменные JVM.
   * @return переменные JVM в виде строки - в каждой строке имя и его значение.  
   */
  public String getproperties() {
    // Produces one "key = value" line per system property, each ending in a newline. Order follows
    // the Properties hash table and is not sorted.
    StringBuffer res = new StringBuffer();
    Properties prop = System.getProperties();
    Set keys = prop.entrySet();
    for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry)iter.next();
      res.append(entry.getKey() + " = " + entry.getValue() + "\n");
    }
    return res.toString();
  }

  /** Возвращает значение JVM переменной.
   * @param key - имя переменной
   * @return значение переменной
   */
  public String getproperty(String key) {
    return System.getProperty(key);
  }

  /** Устанавливает значение переменной JVM.
   * @param key - имя переменной
   * @param value - значение переменной
   */
  public void setproperty(String key, String value) {
    // Changes the property for the whole JVM, not just this MBean. System.setProperty throws
    // NullPointerException on a null key or value.
    System.setProperty(key, value);
  }

  /** Возвращает общее кол-во памяти JVM.
   * @return кол-во байт общей  памяти 
   */
  public long gettotalMemory() {
    // Bytes currently reserved for the heap. Used memory is gettotalMemory minus getfreeMemory:
    // 256 MB total with 64 MB free means 192 MB in use.
    return Runtime.getRuntime().totalMemory();
  }

  /** Возвращает объем свободной памяти JVM.
   * @return кол-во байт свободной  памяти 
   */
  public long getfreeMemory() {
    return Runtime.getRuntime().freeMemory();
  }

  /** 
   * Стимулирует сбор мусора, вызывая System.gc() пять раз.
   */
  public void rungc() {
    // System.gc is only a request. Repeated calls raise the chance of a collection but guarantee
    // none.
    for (int i=0; i<5; i++) {
      System.gc();
    }
  }

  /** 
   * System method. See System.
   * Loads the specified filename as a dynamic library.
   * @param filename The file to load as a dynamic library.
   */
  public void load(String filename) {
    // System.load needs an absolute file path. loadLibrary instead takes a bare name and searches
    // the library path.
    System.load(filename);
  }

  /** 
   * System method. See System.
   * Loads the dynamic library with the specified library name.
   * @param libname The library name.
   */
  public void loadLibrary(String libname) {
    System.loadLibrary(libname);
  }

  /** 
   * System method. See System.
   * Maps a library name into a platform-dependent string.
   * @param libname The library name to be mapped.
   */
  public String mapLibraryName(String libname) {
    // "foo" maps to "libfoo.so" on Linux and to "foo.dll" on Windows.
    return System.mapLibraryName(libname);
  }

  /**
   * Determine if the OC4J instance is launched by opmn or not.
   * If it runs inside the opmn framework, return true. Otherwise,
   * return false.
   */
  public boolean getOPMNEnabled() {
    return OC4JServer.getOPMNEnabled();
  }

  /**
   * Get the instance id of the OC4J instance.
   */
  public String getInstanceId() {
    return OC4JServer.getInstanceId();
  }
  

  /**
   * All MBeans must expose whether they are statistics providers.  
   */
  public final boolean getstatisticsProvider() {
    return true;
  }

  /**
   * Get the clusterID of the OC4J instance
   */
  public long getClusterID() {
    return callback_.getClusterID();
  }

  public void forceCheckForUpdates() {
    callback_.forceCheckForUpdates();
  }

  /**
   * Get the RMI port of the OC4J instance
   */
  public int getRMIPort() {
    return callback_.getRMIPort();
  }

  /**
   * JVM provides its statistics.  
   */
  public Stats getstats() {
    // Builds a new stats object on every call; nothing is cached between calls.
    return new JVMStatsImpl();
  }

 }
