/*
 * Holds upload state in a static table keyed by Integer id, separate from the deployer table.
 * InternalUploader stores each upload's target File here in beginUpload, then reads it and removes
 * it in clean.
 */
package oracle.oc4j.admin.internal;

import java.util.Hashtable;
import java.util.Random;

/**
 *
 * UploaderStateKeeper is used to keep the state of all uploaders.
 *
 */
public class UploaderStateKeeper {
  public static Object getState(final Integer id) {
    if (!_operations.containsKey(id)) {
      // Unknown ids throw here, as in setState and removeState, so a call after clean fails
      // instead of returning null.
      throw new IllegalArgumentException("id " + id + " does not exist in operations");
    }
    return _operations.get(id);
  }


  public static void setState(final Integer id, final Object state) {
    if (!_operations.containsKey(id)) {
      throw new IllegalArgumentException("id " + id + " does not exist in operations");
    }
    _operations.put(id, state);
  }


  /**
   * add an oprerator and return its id.
   * @param state
   * @return the id of the operator added.
   */
  public static Integer addState(final Object state) {
    // Retries until the random id is not in the table; the same id also keys InternalUploader's
    // stream table.
    Integer id = new Integer(_rand.nextInt());
    while (_operations.containsKey(id)) {
      id = new Integer(_rand.nextInt());
    }
    _operations.put(id, state);
    return id;
  }


  public static void addState(final Integer id, final Object state) {
    if (_operations.containsKey(id)) {
      throw new IllegalArgumentException("id " + id + " already exist in operations");
    }
    _operations.put(id, state);
  }


  public static void removeState(final Integer id) {
    if (!_operations.containsKey(id)) {
      throw new IllegalArgumentException("id " + id + " does not exist in operations");
    }
    _operations.remove(id);
  }

  private static Hashtable _operations = new Hashtable();  // id -> operator
  private static Random _rand = new Random();

}
