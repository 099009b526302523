/*
 * Tracks the state of each deployment operation in one static table keyed by Integer id.
 * DeployerBase registers RUNNING when it is built, cancel moves RUNNING to CANCEL, and execute
 * removes the entry when it ends.
 */
package oracle.oc4j.admin.internal;

import java.util.Hashtable;
import java.util.Random;

/**
 *
 * DeployerStateKeeper is used to keep the state of all deployers.
 *
 */
public class DeployerStateKeeper {
  /**
   * DeployerBase compares states with ==, so callers must store these exact instances; an equal
   * new Integer would match none of them.
   */
  public final static Integer UNKNOWN = new Integer(-1);

  public final static Integer RUNNING = new Integer(0);
  public final static Integer DONE = new Integer(1);
  public final static Integer CANCEL = new Integer(2);
  public final static Integer CANCELLED = new Integer(3);


  public static Object getState(final Integer id) {
    if (!_operations.containsKey(id)) {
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
    // Draws random ints, negative ones included, until it finds one not already in the table.
    Integer id = new Integer(_rand.nextInt());
    while (_operations.containsKey(id)) {
      id = new Integer(_rand.nextInt());
    }
    _operations.put(id, state);
    return id;
  }


  /**
   * Registers a caller-chosen id, such as an upload id; a duplicate throws instead of replacing
   * the running state.
   */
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
