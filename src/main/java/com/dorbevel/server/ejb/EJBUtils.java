/*
 * Static helpers for server-side EJB code, in four groups: null-aware JDBC readers and writers,
 * translation of thrown exceptions into local or remote EJB exception types, copying of values,
 * and upkeep of relationship collections. Copying starts at cloneObject, which picks a strategy by
 * exact runtime class. Common JDK collections are rebuilt element by element through
 * cloneOneObjectInstance, which calls back into cloneObject, so nested collections are copied
 * recursively; everything else goes through a serialization round trip. Shared state is a set of
 * lazily loaded Class fields, two flags read once from system properties when the class
 * initializes, and one SecureRandom that is locked on each use. The many-to-many notifiers wrap
 * their work between startCallLocal and endCallLocal on the bean object.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.util.ClassUtils;
import com.dorbevel.util.CollectionEnumeration;
import com.oracle.iiop.server.IIOPUtil;
import com.oracle.naming.J2EEContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.RemoveException;
import javax.ejb.TransactionRequiredLocalException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.transaction.TransactionRolledbackException;

public class EJBUtils {

  /**
   * One generator shared by getRandomInt and getRandomLong, which lock on it for each call.
   */
  private static SecureRandom randomGenerator = new SecureRandom();

  /**
   * Read once at class load; the default is "true" and the test ignores case, so any other value
   * such as "false" or "no" disables the element copy, and a plain ArrayList then falls through to
   * cloneSerialize.
   */
  final static boolean arraylist_deepCopy = System.getProperty("oracle.arraylist.deepCopy", "true").equalsIgnoreCase("true");

  /**
   * Same rule as arraylist_deepCopy, applied to plain Vector instances in cloneObject.
   */
  final static boolean vector_deepCopy = System.getProperty("oracle.vector.deepCopy", "true").equalsIgnoreCase("true");

  /**
   * This field and the Class fields after it start null and are filled by loadClass the first time
   * a comparison needs them; each later use reads the cached value.
   */
  static Class J2EEContextClass = null;

  static Class ORMapClass = null;

  static Class ORSetClass = null;

  static Class ORCollectionClass = null;

  static Class ORListClass = null;

  static Class ArrayListClass = null;

  static Class CollectionEnumerationClass = null;

  static Class VectorClass = null;

  static Class HashSetClass = null;

  static Class HashMapClass = null;

  static Class EJBObjectClass = null;

  static Class EJBHomeClass = null;

  static Class StringClass = null;

  static Class EntityContextClass = null;

  static Class EJBLocalObjectClass = null;

  static Class EJBLocalHomeClass = null;

  static Class UserTransactionClass = null;

  static Class LocaleClass = null;

  static Class BigIntegerClass = null;

  static Class BigDecimalClass = null;

  static Class InitialContextClass = null;

  /**
   * Reads the column as a primitive and then asks wasNull, because JDBC returns 0 for SQL NULL; a
   * NULL therefore gives null rather than 0. The other boxed getters here follow the same pattern.
   */
  public static Integer getInteger(ResultSet rs, int id) throws SQLException {
    int i = rs.getInt(id);
    if (rs.wasNull()) {
      return null;
    }
    return new Integer(i);
  }

  public static Float getFloat(ResultSet rs, int id) throws SQLException {
    float i = rs.getFloat(id);
    if (rs.wasNull()) {
      return null;
    }
    return new Float(i);
  }

  public static Long getLong(ResultSet rs, int id) throws SQLException {
    long i = rs.getLong(id);
    if (rs.wasNull()) {
      return null;
    }
    return new Long(i);
  }

  public static Double getDouble(ResultSet rs, int id) throws SQLException {
    double i = rs.getDouble(id);
    if (rs.wasNull()) {
      return null;
    }
    return new Double(i);
  }

  public static Byte getByte(ResultSet rs, int id) throws SQLException {
    byte i = rs.getByte(id);
    if (rs.wasNull()) {
      return null;
    }
    return new Byte(i);
  }

  /**
   * Reads the column as text and keeps only its first character, so "ABC" gives 'A'; SQL NULL, a
   * null string and "" all give null.
   */
  public static Character getCharacter(ResultSet rs, int id) throws SQLException {
    String s = rs.getString(id);

    if (rs.wasNull() || s == null || s.length() < 1) {
      return null;
    } else {
      return new Character(s.charAt(0));
    }
  }

  public static Short getShort(ResultSet rs, int id) throws SQLException {
    short i = rs.getShort(id);
    if (rs.wasNull()) {
      return null;
    }
    return new Short(i);
  }

  /**
   * Returns the shared Boolean constants instead of new objects, and null for SQL NULL.
   */
  public static Boolean getBoolean(ResultSet rs, int id) throws SQLException {
    boolean i = rs.getBoolean(id);
    if (rs.wasNull()) {
      return null;
    }
    return i ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * The overloads from here on match the ones above, but they look the column up by its label
   * instead of its 1-based index.
   */
  public static Integer getInteger(ResultSet rs, String id) throws SQLException {
    int i = rs.getInt(id);
    if (rs.wasNull()) {
      return null;
    }
    return new Integer(i);
  }

  public static Float getFloat(ResultSet rs, String id) throws SQLException {
    float i = rs.getFloat(id);
    if (rs.wasNull()) {
      return null;
    }
    return new Float(i);
  }

  public static Long getLong(ResultSet rs, String id) throws SQLException {
    long i = rs.getLong(id);
    if (rs.wasNull()) {
      return null;
    }
    return new Long(i);
  }

  public static Double getDouble(ResultSet rs, String id) throws SQLException {
    double i = rs.getDouble(id);
    if (rs.wasNull()) {
      return null;
    }
    return new Double(i);
  }

  public static Byte getByte(ResultSet rs, String id) throws SQLException {
    byte i = rs.getByte(id);
    if (rs.wasNull()) {
      return null;
    }
    return new Byte(i);
  }

  public static Character getCharacter(ResultSet rs, String id) throws SQLException {
    String s = rs.getString(id);

    if (rs.wasNull() || s == null || s.length() < 1) {
      return null;
    } else {
      return new Character(s.charAt(0));
    }
  }

  public static Short getShort(ResultSet rs, String id) throws SQLException {
    short i = rs.getShort(id);
    if (rs.wasNull()) {
      return null;
    }
    return new Short(i);
  }

  public static Boolean getBoolean(ResultSet rs, String id) throws SQLException {
    boolean i = rs.getBoolean(id);
    if (rs.wasNull()) {
      return null;
    }
    return i ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * Primitive variant: a missing value cannot be null, so a null or empty string gives the
   * character '\000'. Unlike getCharacter, it checks only the returned string and never calls
   * wasNull.
   */
  public static char getChar(ResultSet rs, String id) throws SQLException {
    String val = rs.getString(id);
    if (val == null || val.length() < 1) {
      return '\000';
    } else {
      return val.charAt(0);
    }
  }

  public static char getChar(ResultSet rs, int id) throws SQLException {
    String val = rs.getString(id);
    if (val == null || val.length() < 1) {
      return '\000';
    } else {
      return val.charAt(0);
    }
  }

  /**
   * Writes the character as a one-character string, which mirrors getChar reading back only the
   * first character.
   */
  public static void setChar(PreparedStatement ps, int pos, char value) throws SQLException {
    char[] c = new char[1];
    c[0] = value;
    ps.setString(pos, new String(c));
  }

  /**
   * Prints the full stack trace, with any causes that printStackTrace includes, into an in-memory
   * buffer and returns that text.
   */
  public static String toString(Throwable e) {
    CharArrayWriter charWriter = new CharArrayWriter();
    PrintWriter writer = new PrintWriter(charWriter, true);
    e.printStackTrace(writer);
    writer.flush();
    return new String(charWriter.toCharArray());
  }

  /**
   * With a transaction, nested EJBException wrappers are peeled off first, so the cause is what
   * gets wrapped in the rolled-back exception. Without one, an EJBException is returned as is,
   * wrappers included.
   */
  public static EJBException getLocalUserException(Throwable e, boolean withTransaction) {
    if (withTransaction) {
      while (e instanceof EJBException
          && ((EJBException) e).getCausedByException() != null) {
        e = ((EJBException) e).getCausedByException();
      }
      if (e instanceof TransactionRolledbackLocalException) {
        return (TransactionRolledbackLocalException) e;
      } else {
        try {
          // If the exception's own toString throws, the catch falls back to its class name as the
          // message. A Throwable that is not an Exception, such as an Error, is passed with a null
          // cause.
          return new TransactionRolledbackLocalException(e.toString(),
                                                         (e instanceof Exception) ? (Exception) e : null);
        } catch (Throwable z) {
          return new TransactionRolledbackLocalException(e.getClass().getName(),
                                                         (e instanceof Exception) ? (Exception) e : null);
        }
      }
    } else {
      if (e instanceof EJBException) {
        return (EJBException) e;
      } else {
        return new EJBException(e.toString(),
                                (e instanceof Exception) ? (Exception) e : null);
      }
    }
  }

  /**
   * Unlike the local variant, this unwraps nested EJBException causes in both modes. Example: an
   * EJBException around an EJBException around an SQLException becomes a
   * TransactionRolledbackException whose message is the SQLException's toString when
   * withTransaction is true; with it false, the SQLException is wrapped in a remote exception.
   */
  public static RemoteException getUserException(Throwable e,
                                                 boolean withTransaction) {
    while (e instanceof EJBException
        && ((EJBException) e).getCausedByException() != null) {
      e = ((EJBException) e).getCausedByException();
    }
    if (withTransaction) {
      if (e instanceof TransactionRolledbackException) {
        return (TransactionRolledbackException) e;
      } else if (e instanceof TransactionRolledbackLocalException) {
        // A local rollback is turned into its remote counterpart, keeping only the message.
        return new TransactionRolledbackException(e.getMessage());
      } else {
        try {
          return new TransactionRolledbackException(e.toString());
        } catch (Throwable z) {
          return new TransactionRolledbackException(e.getClass().getName());
        }
      }
    } else {
      // A RemoteException is passed through unchanged; anything else is wrapped with the original
      // kept as the cause.
      if (e instanceof RemoteException) {
        return (RemoteException) e;
      } else {
        try {
          return new OrionRemoteException(e.toString(), e);
        } catch (Throwable z) {
          return new OrionRemoteException(e.getClass().getName(), e);
        }
      }
    }
  }

  /**
   * A null stream gives null instead of being passed on to IOUtils; the Reader overload follows
   * the same rule.
   */
  public static byte[] getContent(InputStream ins) throws IOException {
    if (ins == null) {
      return null;
    } else {
      return IOUtils.getContent(ins);
    }
  }

  public static char[] getContent(Reader reader) throws IOException {
    if (reader == null) {
      return null;
    } else {
      return IOUtils.getContent(reader);
    }
  }

  /**
   * Dispatch compares the exact runtime class, so a subclass of HashMap or ArrayList does not
   * match those branches and is serialized instead. Null gives null.
   */
  public final static Object cloneObject(Object p, AbstractEJBHome home) throws java.rmi.RemoteException {
    // Clone one object
    try {
      if (p == null) {
        return null;
      }
      Class clazz = p.getClass();
      if (clazz.isPrimitive()) {
        return p;
      }
      // Under IIOP the array goes to cloneArrayIIOP, which returns the same array object;
      // otherwise cloneArray makes a copy.
      if (clazz.isArray()) {
        if (IIOPUtil.iiop()) {
          return cloneArrayIIOP(p);
        } else {
          return cloneArray(p, clazz, home);
        }
      } else if (clazz == (J2EEContextClass == null ? (J2EEContextClass = loadClass("com.oracle.naming.J2EEContext")) : J2EEContextClass)) {
        return p;
      } else if (clazz == (ORMapClass == null ? (ORMapClass = loadClass("com.dorbevel.server.ejb.ORMap")) : ORMapClass)) {
        // The four relationship collection types are turned into plain JDK collections with the
        // same elements, which are not copied themselves.
        return new HashMap((Map) p);
      } else if (clazz == (ORSetClass == null ? (ORSetClass = loadClass("com.dorbevel.server.ejb.ORSet")) : ORSetClass)) {
        return new HashSet((Set) p);
      } else if (clazz == (ORCollectionClass == null ? (ORCollectionClass = loadClass("com.dorbevel.server.ejb.ORCollection")) : ORCollectionClass) ||
          clazz == (ORListClass == null ? (ORListClass = loadClass("com.dorbevel.server.ejb.ORList")) : ORListClass)) {
        return new ArrayList((Collection) p);
      } else if (arraylist_deepCopy && clazz == (ArrayListClass == null ? (ArrayListClass = loadClass("java.util.ArrayList")) : ArrayListClass)) {
        return cloneArrayList((ArrayList) p, home);
      } else if (clazz == (CollectionEnumerationClass == null ? (CollectionEnumerationClass = loadClass("com.dorbevel.util.CollectionEnumeration")) : CollectionEnumerationClass)) {
        return cloneCollectionEnumeration(clazz, (CollectionEnumeration) p, home);
      } else if (vector_deepCopy && clazz == (VectorClass == null ? (VectorClass = loadClass("java.util.Vector")) : VectorClass)) {
        return cloneVector((Vector) p, home);
      } else if (clazz == (HashSetClass == null ? (HashSetClass = loadClass("java.util.HashSet")) : HashSetClass)) {
        return cloneHashSet((HashSet) p, home);
      } else if (clazz == (HashMapClass == null ? (HashMapClass = loadClass("java.util.HashMap")) : HashMapClass)) {
        return cloneHashMap((HashMap) p, home);
      } else {
        // Any class not matched above is copied by writing and reading it back, so it must be
        // serializable by EJBOutputStream.
        return cloneSerialize(p, home);
      }
    } catch (Throwable t) {
      throw t;
    }
  }

  /**
   * The bytes are read back through an EJBInputStream bound to home. I/O and class-lookup failures
   * are rethrown as the remote exception type, with the cause kept.
   */
  private final static Object cloneSerialize(Object p, AbstractEJBHome home) throws OrionRemoteException {
    try {
      ByteArrayOutputStream bouts = new ByteArrayOutputStream(128);
      EJBOutputStream eouts = new EJBOutputStream(bouts);
      eouts.writeObject(p);
      eouts.close();
      byte[] data = bouts.toByteArray();
      EJBInputStream eins = new EJBInputStream(new ByteArrayInputStream(data),
                                               home);
      return eins.readObject();
    } catch (java.io.IOException x) {
      throw new com.dorbevel.server.rmi.OrionRemoteException("Error (de-)serializing object: " + x.getMessage(), x);
    } catch (java.lang.ClassNotFoundException px) {
      throw new com.dorbevel.server.rmi.OrionRemoteException("Error (de-)serializing object, class not found: " + px.getMessage(), px);
    }
  }

  /**
   * EJB remote and local objects and homes are returned by reference, so a copied collection still
   * points at the same beans; any other value goes to cloneObject.
   */
  public final static Object cloneOneObjectInstance(Object p, AbstractEJBHome home) throws java.rmi.RemoteException {
    if (p == null ||
        p instanceof EJBObject ||
        p instanceof EJBHome ||
        p instanceof EJBLocalObject ||
        p instanceof EJBLocalHome ||
        p.getClass().isPrimitive()) {
      return p;
    }
    return cloneObject(p, home);
  }

  /**
   * Only arrays of the eight primitive types are copied directly. Example: an int[] {1,2,3} gets a
   * new int[3], and arraycopy fills it with the same three values. Arrays of objects are
   * serialized whole.
   */
  private final static Object cloneArray(Object p, Class clazz, AbstractEJBHome home) throws java.rmi.RemoteException {
    Object retData = null;
    Class componentType = clazz.getComponentType();
    if (componentType.isPrimitive()) {
      int size = 0;
      if (componentType == boolean.class) {
        boolean[] original = (boolean[]) p;
        size = original.length;
        boolean[] copy = new boolean[size];
        retData = copy;
      } else if (componentType == char.class) {
        char[] original = (char[]) p;
        size = original.length;
        char[] copy = new char[size];
        retData = copy;
      } else if (componentType == byte.class) {
        byte[] original = (byte[]) p;
        size = original.length;
        byte[] copy = new byte[size];
        retData = copy;
      } else if (componentType == short.class) {
        short[] original = (short[]) p;
        size = original.length;
        short[] copy = new short[size];
        retData = copy;
      } else if (componentType == int.class) {
        int[] original = (int[]) p;
        size = original.length;
        int[] copy = new int[size];
        retData = copy;
      } else if (componentType == long.class) {
        long[] original = (long[]) p;
        size = original.length;
        long[] copy = new long[size];
        retData = copy;
      } else if (componentType == float.class) {
        float[] original = (float[]) p;
        size = original.length;
        float[] copy = new float[size];
        retData = copy;
      } else if (componentType == double.class) {
        double[] original = (double[]) p;
        size = original.length;
        double[] copy = new double[size];
        retData = copy;
      } else {
        return cloneSerialize(p, home);
      }
      // Every primitive branch that reaches this point has set retData and size, and the other
      // branch returned early, so the copy always targets an array of matching type and length.
      System.arraycopy(p, 0, retData, 0, size);
    } else {
      retData = cloneSerialize(p, home);
    }
    return retData;
  }

  /**
   * Checks whether the component type directly implements EJBObject or EJBHome, but either way the
   * array itself is returned, not a copy.
   */
  private static Object cloneArrayIIOP(Object elem) {
    Class elementClazz = elem.getClass().getComponentType();
    Class[] intfs = elementClazz.getInterfaces();
    for (int i = 0; i < intfs.length; i++) {
      if (intfs[i] == (EJBObjectClass == null ? (EJBObjectClass = loadClass("javax.ejb.EJBObject")) : EJBObjectClass)
          || intfs[i] == (EJBHomeClass == null ? (EJBHomeClass = loadClass("javax.ejb.EJBHome")) : EJBHomeClass)) {
        return elem;
      }
    }
    return elem;
  }

  /**
   * Keys and values are each copied with the same rules as collection elements; the new map is
   * sized to the source's entry count.
   */
  private final static Object cloneHashMap(HashMap p, AbstractEJBHome home) throws java.rmi.RemoteException {
    HashMap nhm = new HashMap(p.size());
    Iterator it = p.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry me = (Map.Entry) it.next();
      Object key = cloneOneObjectInstance(me.getKey(), home);
      Object value = cloneOneObjectInstance(me.getValue(), home);
      nhm.put(key, value);
    }
    return nhm;
  }

  /**
   * Elements are copied one by one, and EJB references are kept by reference.
   */
  private final static Object cloneHashSet(HashSet p, AbstractEJBHome home) throws java.rmi.RemoteException {
    HashSet nhs = new HashSet(p.size());
    Iterator it = p.iterator();
    while (it.hasNext()) {
      Object e = it.next();
      Object ne = cloneOneObjectInstance(e, home);
      nhs.add(ne);
    }
    return nhs;
  }

  /**
   * The copy keeps the source order because it iterates in index order and appends.
   */
  private final static Object cloneVector(Vector p, AbstractEJBHome home) throws java.rmi.RemoteException {
    Vector nv = new Vector(p.size());
    Iterator it = p.iterator();
    while (it.hasNext()) {
      Object e = it.next();
      Object ne = cloneOneObjectInstance(e, home);
      nv.add(ne);
    }
    return nv;
  }

  /**
   * Only remote EJB objects and homes are kept by reference here; every other element, local
   * references included, goes through cloneObject.
   */
  private final static CollectionEnumeration cloneCollectionEnumeration(Class clazz, CollectionEnumeration p, AbstractEJBHome home) throws java.rmi.RemoteException {
    ArrayList nal = new ArrayList(p.size());
    // Reading through the Enumeration methods advances the source, so after the copy the source
    // enumeration has no more elements.
    while (p.hasMoreElements()) {
      Object e = p.nextElement();
      if (e instanceof EJBObject ||
          e instanceof EJBHome) {
        nal.add(e);
      } else {
        nal.add(cloneObject(e, home));
      }
    }
    return new CollectionEnumeration(nal);
  }

  /**
   * Indexed access over a size taken once at the start; the copy is presized to that count.
   */
  private final static Object cloneArrayList(ArrayList p, AbstractEJBHome home) throws java.rmi.RemoteException {
    int size = p.size();
    ArrayList nal = new ArrayList(size);
    for (int i = 0; i < size; i++) {
      Object e = p.get(i);
      Object ne = cloneOneObjectInstance(e, home);
      nal.add(ne);
    }
    return nal;
  }

  /**
   * An instanceof-based variant of cloneObject: naming contexts, every Number and every String are
   * returned as is. For ArrayList, HashSet and HashMap, only the exact JDK classes are copied
   * element by element.
   */
  public final static Object cloneObject2(Object p, AbstractEJBHome home) throws java.rmi.RemoteException {
    // Clone one object
    try {
      if (p == null) {
        return null;
      }
      if (p instanceof J2EEContext) {
        return p;
      }
      if (p instanceof Number ||
          p instanceof String) {
        return p;
      }
      // Only the four relationship types are converted here; any other container-managed object
      // falls through to the checks below.
      if (p instanceof ContainerManagedObject) {
        if (p instanceof ORMap) {
          return new HashMap((Map) p);
        } else if (p instanceof ORSet) {
          return new HashSet((Set) p);
        } else if (p instanceof ORCollection ||
            p instanceof ORList) {
          return new ArrayList((Collection) p);
        }
      }
      // The result of cloneArrayIIOP is not used, so arrays always continue to the serialization
      // round trip at the end.
      if (p.getClass().isArray() && IIOPUtil.iiop()) {
        cloneArrayIIOP(p);
      }
      // Some common collection classes are copied element by element
      // instead of being serialized
      if (p instanceof ArrayList &&
          p.getClass() == (ArrayListClass == null ? (ArrayListClass = loadClass("java.util.ArrayList")) : ArrayListClass)) {
        // Elements that are remote EJB objects or homes are added by reference; others are copied
        // with cloneObject, so local references inside are copied as well.
        ArrayList pa = (ArrayList) p;
        ArrayList nal = new ArrayList();
        int size = pa.size();
        for (int i = 0; i < size; i++) {
          Object e = pa.get(i);
          if (e instanceof EJBObject ||
              e instanceof EJBHome) {
            nal.add(e);
          } else {
            nal.add(cloneObject(e, home));
          }
        }
        return nal;
      }
      // Any Enumeration, not only CollectionEnumeration, is drained into a new list and returned
      // wrapped in a new CollectionEnumeration, leaving the source exhausted.
      if (p instanceof Enumeration) {
        Enumeration enumeration = (Enumeration) p;
        ArrayList nal = new ArrayList();
        while (enumeration.hasMoreElements()) {
          Object e = enumeration.nextElement();
          if (e instanceof EJBObject ||
              e instanceof EJBHome) {
            nal.add(e);
          } else {
            nal.add(cloneObject(e, home));
          }
        }
        return new CollectionEnumeration(nal);
      }
      if (p instanceof HashSet &&
          p.getClass() == (HashSetClass == null ? (HashSetClass = loadClass("java.util.HashSet")) : HashSetClass)) {
        HashSet phs = (HashSet) p;
        HashSet nhs = new HashSet();
        Iterator it = phs.iterator();
        while (it.hasNext()) {
          Object e = it.next();
          if (e instanceof EJBObject ||
              e instanceof EJBHome) {
            nhs.add(e);
          } else {
            nhs.add(cloneObject(e, home));
          }
        }
        return nhs;
      } else if (p instanceof HashMap &&
          p.getClass() == (HashMapClass == null ? (HashMapClass = loadClass("java.util.HashMap")) : HashMapClass)) {
        HashMap hm = (HashMap) p;
        HashMap nhm = new HashMap();
        Iterator it = hm.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry entry = (Map.Entry) it.next();
          Object key = entry.getKey();
          Object value = entry.getValue();
          // The empty branches keep EJB keys and values by reference; only other keys and values
          // are replaced by copies.
          if (key instanceof EJBObject ||
              key instanceof EJBHome) {
          } else {
            key = cloneObject(key, home);
          }
          if (value instanceof EJBObject ||
              value instanceof EJBHome) {
          } else {
            value = cloneObject(value, home);
          }
          nhm.put(key, value);
        }
        return nhm;
      }
      // Anything else is copied through a serialization round trip
      try {
        // Same round trip as cloneSerialize, but with the stream's default starting buffer.
        ByteArrayOutputStream bouts = new ByteArrayOutputStream();
        EJBOutputStream eouts = new EJBOutputStream(bouts);
        eouts.writeObject(p);
        eouts.close();
        byte[] data = bouts.toByteArray();
        EJBInputStream eins = new EJBInputStream(new ByteArrayInputStream(data),
                                                 home);
        return eins.readObject();
      } catch (java.io.IOException x) {
        throw new com.dorbevel.server.rmi.OrionRemoteException("Error (de-)serializing object: " + x.getMessage(), x);
      } catch (java.lang.ClassNotFoundException px) {
        throw new com.dorbevel.server.rmi.OrionRemoteException("Error (de-)serializing object, class not found: " + px.getMessage(), px);
      }
    } catch (Throwable t) {
      throw t;
    }
  }

  /**
   * For callers that cannot throw RemoteException. A copy failure becomes an EJBException carrying
   * only the message, without the original as its cause.
   */
  public static Object cloneLocalObject(Object p, AbstractEJBHome home) {
    try {
      return cloneObject(p, home);
    } catch (RemoteException e) {
      throw new EJBException(e.getMessage());
    }
  }

  /**
   * startCallLocal must be balanced by endCallLocal, so the finally block runs it even on the
   * early return for a null target.
   */
  public static void notifyManyToManyAdd(AbstractEJBObject thiz,
                                         Object add, AbstractEJBObject bean) {
    ThreadState ts = ThreadState.getCurrentState();
    boolean hasCallingOuterInstance =
        thiz.startCallLocal(ts, 90000L, true);

    // When a transaction is active, thiz is enlisted in it and remembers it; here thiz must be an
    // EntityEJBObject or the cast fails. This step runs before the try, so it is not covered by
    // the finally block.
    if (ts.transaction != null) {
      ts.transaction.registerBeanUnchecked((EntityEJBObject) thiz);
      thiz.transaction = ts.transaction;
    }
    try {
      // A relationship field is given the bean with both flags false; a plain Collection gets an
      // ordinary add. Any other non-null type is left unchanged.
      if (add == null) {
        return;
      } else if (add instanceof CMRCollectionField) {
        ((CMRCollectionField) add).add(bean, false, false);
      } else if (add instanceof Collection) {
        ((Collection) add).add(bean);
      }
    } finally {
      thiz.endCallLocal(hasCallingOuterInstance);
    }
  }

  /**
   * Mirror of notifyManyToManyAdd for removal, except that enlistment happens inside the try, so
   * endCallLocal still runs if it throws.
   */
  public static void notifyManyToManyRemove(EntityEJBObject thiz,
                                            Object remove, Object bean) {
    ThreadState ts = ThreadState.getCurrentState();
    boolean hasCallingOuterInstance =
        thiz.startCallLocal(ts, 90000L, true);
    // A relationship field is called with flags false and true, unlike the add path, which uses
    // false and false.
    try {
      if (ts.transaction != null) {
        ts.transaction.registerBeanUnchecked(thiz);
        thiz.transaction = ts.transaction;
      }
      if (remove == null) {
        return;
      } else if (remove instanceof CMRCollectionField) {
        ((CMRCollectionField) remove).remove(bean, false, true);
      } else if (remove instanceof Collection) {
        ((Collection) remove).remove(bean);
      }
    } finally {
      thiz.endCallLocal(hasCallingOuterInstance);
    }
  }

  /**
   * A null collection is ignored. When many is true, every element that is an AbstractEJBObject is
   * first removed as an entity if still alive; then the collection is emptied either way.
   */
  public static void deleteOR(Collection fieldValue, boolean many) throws
      RemoveException {
    if (fieldValue == null) {
      return;
    }
    if (many) {
      Iterator it = fieldValue.iterator();
      while (it.hasNext()) {
        Object obj = it.next();
        if (obj instanceof AbstractEJBObject) {
          try {
            ((EntityEJBObject) obj).__removeIfAlive();
          } catch (RemoteException re) {
            // The remote failure is turned into the checked RemoveException that this method
            // declares, keeping only the message; the loop stops at the first failure, before the
            // clear.
            throw new RemoveException("Remote error: " + re.getMessage());
          }
        }
      }
    }
    // Relationship fields are cleared through their own clear with false; other collections use
    // the standard clear.
    if (fieldValue instanceof CMRCollectionField) {
      ((CMRCollectionField) fieldValue).clear(false);
    } else {
      fieldValue.clear();
    }
  }

  /**
   * An Exception is returned unchanged; any other Throwable, such as an Error, is wrapped in a
   * RemoteException whose message defaults to "" when it has none.
   */
  public static Exception makeException(Throwable e) {
    if (e == null) {
      // For a null input, a placeholder exception is created here so its stack trace records the
      // caller. Its string form is added to the message, and it is attached as the cause.
      String msg = "No Exception - originate from:";
      Exception ex2 = new Exception(msg);
      msg += ex2.fillInStackTrace();
      return new java.rmi.RemoteException(msg, ex2);
    }
    if (e instanceof Exception) {
      return (Exception) e;
    }
    String msg = e.getMessage();
    if (msg == null) {
      msg = "";
    }
    return new java.rmi.RemoteException(msg, e);
  }

  public static void throwTransactionRequiredLocalException() {
    throw new TransactionRequiredLocalException();
  }

  public static void throwTransactionRequiredLocalException(String msg) {
    throw new TransactionRequiredLocalException(msg);
  }

  /**
   * Null and non-entity objects are ignored; only an EntityEJBObject is asked to confirm that it
   * is alive.
   */
  public static void confirmAlive(Object obj) {
    if (obj == null) {
      return;
    }
    if (!(obj instanceof EntityEJBObject)) {
      return;
    }
    ((EntityEJBObject) obj).__confirmAlive();
  }

  public static void throwNullORCollectionSet() {
    throw new IllegalArgumentException("Illegal attempt to set a collection OR field to null, see the EJB 2.0 specification chapter ...");
  }

  /**
   * Collection.remove drops one match per call, so this loops until it returns false. A list
   * holding "a" twice loses both, and the loop then stops on the third call.
   */
  public static void removeAll(Collection coll, Object o) {
    while (coll.remove(o)) {
      ;
    }
  }

  public static void throwGetPrimaryKeyInEJBCreateException() {
    throw new IllegalStateException("Can not call getPrimaryKey() inside ejbCreate(...) methods, the entity does not have an identity yet, see the EJB 2.0 specification chapter 10.5.4");
  }

  /**
   * The shared generator is locked for each call; getRandomLong does the same.
   */
  static int getRandomInt() {
    synchronized (randomGenerator) {
      return randomGenerator.nextInt();
    }
  }

  static long getRandomLong() {
    synchronized (randomGenerator) {
      return randomGenerator.nextLong();
    }
  }

  public static byte[] blobToByteArray(ResultSet rs, int columnIndex) throws SQLException {
    Blob ret = (Blob) rs.getObject(columnIndex);
    return EJBUtils.blobToByteArray(ret);
  }

  public static byte[] blobToByteArray(ResultSet rs, String columnName) throws SQLException {
    Blob ret = (Blob) rs.getObject(columnName);
    return EJBUtils.blobToByteArray(ret);
  }

  /**
   * JDBC blob positions start at 1, so this reads from the first byte. Lengths of
   * Integer.MAX_VALUE or more are capped there because getBytes takes an int; a 5-byte blob gives
   * getBytes(1, 5).
   */
  public static byte[] blobToByteArray(Blob blob) throws SQLException {
    if (blob == null) {
      return null;
    }
    // The cap test runs before the cast, so a long length is never truncated into a negative int.
    int length = (blob.length() >= Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) blob.length();
    return blob.getBytes(1L, length);
  }

  public static String clobToString(ResultSet rs, int columnIndex) throws SQLException {
    Clob ret = (Clob) rs.getObject(columnIndex);
    return EJBUtils.clobToString(ret);
  }

  public static String clobToString(ResultSet rs, String columnName) throws SQLException {
    Clob ret = (Clob) rs.getObject(columnName);
    return EJBUtils.clobToString(ret);
  }

  /**
   * Same 1-based start and Integer.MAX_VALUE cap as blobToByteArray, applied to characters.
   */
  public static String clobToString(Clob clob) throws SQLException {
    if (clob == null) {
      return null;
    }
    int length = (clob.length() >= Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) clob.length();
    return clob.getSubString(1L, length);
  }

  /**
   * Null carries through: a NULL column gives a null Clob, then a null string, then a null array.
   */
  public static char[] clobToCharArray(ResultSet rs, int columnIndex) throws SQLException {
    String s = clobToString((Clob) rs.getObject(columnIndex));
    return (s == null) ? null : s.toCharArray();
  }

  public static char[] clobToCharArray(ResultSet rs, String columnName) throws SQLException {
    String s = clobToString((Clob) rs.getObject(columnName));
    return (s == null) ? null : s.toCharArray();
  }

  /**
   * True when ClassUtils reports a primitive type for clazz, or clazz is exactly String, or clazz
   * is assignable to any of the listed EJB, transaction, locale, big-number or naming types. For
   * example, a subclass of BigDecimal is also true through isAssignableFrom.
   */
  public static boolean shouldNotCloneTypeAs(Class clazz) {
    return ClassUtils.getPrimitiveType(clazz).isPrimitive()
        || clazz == (StringClass == null ? (StringClass = loadClass("java.lang.String")) : StringClass)
        || (EJBObjectClass == null ? (EJBObjectClass = loadClass("javax.ejb.EJBObject")) : EJBObjectClass).isAssignableFrom(clazz)
        || (EntityContextClass == null ? (EntityContextClass = loadClass("javax.ejb.EntityContext")) : EntityContextClass).isAssignableFrom(clazz)
        || (EJBHomeClass == null ? (EJBHomeClass = loadClass("javax.ejb.EJBHome")) : EJBHomeClass).isAssignableFrom(clazz)

        || (EJBLocalObjectClass == null ? (EJBLocalObjectClass = loadClass("javax.ejb.EJBLocalObject")) : EJBLocalObjectClass).isAssignableFrom(clazz)
        || (EJBLocalHomeClass == null ? (EJBLocalHomeClass = loadClass("javax.ejb.EJBLocalHome")) : EJBLocalHomeClass).isAssignableFrom(clazz)

        || (UserTransactionClass == null ? (UserTransactionClass = loadClass("javax.transaction.UserTransaction")) : UserTransactionClass).isAssignableFrom(clazz)

        || (LocaleClass == null ? (LocaleClass = loadClass("java.util.Locale")) : LocaleClass).isAssignableFrom(clazz)
        || (BigIntegerClass == null ? (BigIntegerClass = loadClass("java.math.BigInteger")) : BigIntegerClass).isAssignableFrom(clazz)
        || (BigDecimalClass == null ? (BigDecimalClass = loadClass("java.math.BigDecimal")) : BigDecimalClass).isAssignableFrom(clazz)

        || (InitialContextClass == null ? (InitialContextClass = loadClass("javax.naming.InitialContext")) : InitialContextClass).isAssignableFrom(clazz);
  }

  /**
   * Turns the checked ClassNotFoundException into an Error, so the lazy lookups in the other
   * methods need no throws clause.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
