/*
 * Keeps a set of values in a HashSet and also writes each value as its own record in a ServerFile,
 * so a new instance or a deserialized one can rebuild the set from that file. Each mutator updates
 * the file first, through addFile or removeFile, and then the HashSet. m_map links each stored
 * value to the Integer handle that ServerFile returned for its record, and later removal needs
 * that handle. loadFile must run before any other use, because it creates m_sfile; the
 * constructors and readObject call it. A static main runs test routines against a file named on
 * the command line.
 */
package com.dorbevel.server.jms;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** <i>This is <b>currently</b> a private class used as part of
  * Queue/Topic persistency.</i>
  * <p>
  * A persistent implementation of {@link java.util.Set java.util.Set}. It is
  * implemented by keeping an in-memory representation of the
  * Set. Updates are written to the disk. Upon
  * initialization, the file is read, and the representation is rebuilt.
  * By default, values are checked strictly before they are stored;
  * the constructor allows you to disable the check if necessary.
  * @see java.util.Set
  * @see java.io.Serializable
  */

public final class
PersistentSet
  implements Serializable, Set
{
  /** Constructor. The file must be not be shared between PersistentSets.
    * @param fname the name of the file used
    * @param strictCheck strict check of stored values?
    * @exception IOException if the file could not be read
    */
  public
  PersistentSet (String fname, boolean strictCheck)
    throws IOException
  {
    m_file = fname;
    m_doStrict = strictCheck;
    // Runs last because loadFile opens the record file under m_file; m_sfile stays null until it
    // returns.
    loadFile ();
  }

  /** Constructor. The file must be not be shared between PersistentSets.
    * Strict checking of stored values is enabled.
    * @param fname the name of the file used
    * @exception IOException if the file could not be read
    */
  public
  PersistentSet (String fname)
    throws IOException
  {
    // Delegates with strict checking on.
    this (fname, true);
  }

  /**
   * Closes the record file when the object is finalized; this dereferences m_sfile, which only
   * loadFile sets.
   */
  protected void
  finalize ()
    throws Throwable
  {
    close ();
  }


  public String
  toString ()
  {
    return "PersistentSet[" + m_file + "]";
  }

  private void
  loadFile ()
    throws IOException
  {
    // Opens a fresh ServerFile named m_file with no transaction map; the store type byte is passed
    // through unchanged.
    m_sfile = new ServerFile (
        null, "/PersistentSet",
        m_file, (byte) 3, "PersistentSet");

    // A null handle array means there is nothing stored, so the set stays empty.
    Integer objs [] = m_sfile.scanObjects ();
    if (objs == null)
      return;
    for (int i =0; i <objs.length; ++i)
    {
      byte buf [] = m_sfile.readObject (objs [i]);
      // Only records whose first byte is 0 are decoded, which is the tag addFile writes in front
      // of each serialized value; other records are skipped and left in the file.
      if (buf [0] == 0)
      {
        // Offset 1 and length buf.length-1 skip the tag, so a 10-byte record decodes its last 9
        // bytes.
        Object val = JMSUtils.toSerializable (buf, 1, buf.length-1);
        // Keeps the handle so a later remove deletes this exact record.
        m_map.put (val, objs [i]);
        m_base.add (val);
      }
    }
  }

  /**
   * Custom deserialization: the default fields bring back m_file and m_doStrict, and m_sfile is
   * transient, so loadFile reopens the file and refills the set from it.
   */
  private void
  readObject (ObjectInputStream inp)
    throws IOException, ClassNotFoundException
  {
    inp.defaultReadObject ();
    loadFile ();
  }

  /**
   * The file record is rewritten even when the value is already present, but the return value
   * comes only from the HashSet, so it is false in that case.
   */
  public synchronized boolean
  add (Object val)
  {
    addFile (val);
    return m_base.add (val);
  }

  public synchronized boolean
  addAll (Collection set)
  {
    // Each element of the argument gets its record rewritten before HashSet.addAll computes the
    // result.
    for (Iterator iter =set.iterator (); iter.hasNext (); )
      addFile (iter.next ());
    return m_base.addAll (set);
  }

  public synchronized void
  clear ()
  {
    try
    {
      // rasa receives the handles of every record this set knows about.
      m_sfile.rasa (m_map.values ().iterator ());
    }
    catch (Exception ex)
    {
      JMSUtils.toRuntimeException ("clear", ex);
    }
    finally
    {
      // In finally, so both in-memory collections end up empty even when wiping the file fails.
      m_map.clear ();
      m_base.clear ();
    }
  }

  public synchronized boolean
  contains (Object val)
  {
    return m_base.contains (val);
  }

  public synchronized boolean
  containsAll (Collection set)
  {
    return m_base.containsAll (set);
  }

  /**
   * equals and hashCode delegate to the HashSet, so comparisons with any other Set follow ordinary
   * Set content rules.
   */
  public synchronized boolean
  equals (Object obj)
  {
    return m_base.equals (obj);
  }

  public synchronized int
  hashCode ()
  {
    return m_base.hashCode ();
  }

  public synchronized boolean
  isEmpty ()
  {
    return m_base.isEmpty ();
  }

  public synchronized Iterator
  iterator ()
  {
    // The lock is held only while the iterator is created; later calls on the returned iterator
    // run outside this synchronized method.
    return new JMSUtils.CollectionIterator (this, m_base.iterator ());
  }

  public synchronized boolean
  remove (Object val)
  {
    // The file record is deleted first; the result reflects only whether the HashSet held the
    // value.
    removeFile (val);
    return m_base.remove (val);
  }

  public synchronized boolean
  removeAll (Collection set)
  {
    for (Iterator iter =set.iterator (); iter.hasNext (); )
      removeFile (iter.next ());
    return m_base.removeAll (set);
  }

  public synchronized boolean
  retainAll (Collection set)
  {
    // Copies the keys to an array first, because removeFile removes entries from m_map, and
    // changing a HashMap while walking its key set would throw ConcurrentModificationException.
    Object all [] = m_map.keySet ().toArray ();
    for (int i =0; i <all.length; ++i)
    {
      Object val = all [i];
      if (! set.contains (val))
        removeFile (val);
    }
    // The file side walks m_map keys, while the returned flag comes from the HashSet.
    return m_base.retainAll (set);
  }

  public synchronized int
  size ()
  {
    return m_base.size ();
  }

  public synchronized Object []
  toArray ()
  {
    return m_base.toArray ();
  }

  public synchronized Object []
  toArray (Object ret [])
  {
    return m_base.toArray (ret);
  }

  public synchronized void
  close ()
    throws IOException
  {
    // Also reached from finalize.
    m_sfile.close ();
  }


  /* Private methods -- no synchronization performed */
  private void
  addFile (Object val)
  {
    // If the check rejects the value, nothing is written and m_map is unchanged, but add and
    // addAll still update the HashSet afterwards.
    if (! JMSUtils.check (m_doStrict, "value", val)) return;

    // XXX: this is absolutely non-trivial
    // Need to protect against crash!
    removeFile (val);

    // The earlier removeFile drops any old record for this value, so a value keeps a single
    // record; the new handle from writeObject replaces it in m_map.
    try
    {
      // The written bytes are tag 0 followed by the serialized value, the layout loadFile expects;
      // a value that is not Serializable fails the cast inside this try.
      m_map.put (val, m_sfile.writeObject (JMSUtils.toBytes ((byte) 0, (Serializable) val), null));
    }
    catch (Exception ex)
    {
      JMSUtils.toRuntimeException ("add(" + val + ")", ex);
    }
  }

  private void
  removeFile (Object val)
  {
    // XXX: this is absolutely non-trivial
    // Need to protect against crash!

    try
    {
      // Only values that have a handle reach removeObject, so removing an unknown value touches no
      // file record.
      if (m_map.containsKey (val))
        m_sfile.removeObject ((Integer) m_map.get (val), null);
    }
    catch (Exception ex)
    {
      JMSUtils.toRuntimeException ("remove(" + val + ")", ex);
    }
    finally
    {
      // In finally, so the handle is forgotten even when the delete fails; such a record stays in
      // the file, and the next loadFile reads it back.
      m_map.remove (val);
    }
  }


  /* state */
  private final String m_file;
  /**
   * Answers every query and supplies each return value.
   */
  private final Set m_base = new HashSet ();
  /**
   * Maps each stored value to the Integer handle of its record in m_sfile.
   */
  private final Map m_map = new HashMap ();
  private final boolean m_doStrict;
  /**
   * Transient, so it is not serialized; readObject recreates it through loadFile.
   */
  private transient ServerFile m_sfile =null;

  /* test harness */
  public static void
  main (String argv [])
  {
    try
    {
      // Needs exactly one argument, the record file name.
      if (argv.length != 1)
      {
        System.err.println ("Usage: PersistentSet < file>");
        return;
      }

      String file = argv [0];
      Set set = null;

      // Each run reopens the same file, so the second basic and iterator runs start from whatever
      // the previous run left on disk.
      set = new PersistentSet (file);
      basicTests (set);
      ((PersistentSet) set).close ();

      set = new PersistentSet (file);
      basicTests (set);
      ((PersistentSet) set).close ();

      set = new PersistentSet (file);
      iteratorTests (set);
      ((PersistentSet) set).close ();

      set = new PersistentSet (file);
      iteratorTests (set);
      ((PersistentSet) set).close ();

      strictTests (file);
      serializationTests (file);
    }
    catch (Exception ex)
    {
      ex.printStackTrace ();
    }
  }

  /**
   * Prints the set through its own iterator, so the output also exercises iterator.
   */
  private static void
  pp (String msg, Set set)
  {
    System.out.print (msg + ": [");
    for (Iterator iter =set.iterator (); iter.hasNext (); )
      System.out.print (" (" + iter.next () + ")");
    System.out.println (" ]");
  }

  private static void
  basicTests (Set set)
  {
    System.out.println ("basicTests");

    pp ("start", set);
    // Storing null sends it through JMSUtils.check and the Serializable cast in addFile.
    set.add (null);
    set.add ("1");
    set.add (new Integer (2));
    pp ("add", set);

    Set nset = new HashSet ();
    nset.add ("3");
    nset.add (new Integer (4));
    set.addAll (nset);
    pp ("addAll", set);

    set.clear ();
    pp ("clear", set);
    System.out.println ("isEmpty: " + set.isEmpty ());
    System.out.println ("size: " + set.size ());

    set.add (null);
    set.add ("1");
    set.add (new Integer (2));
    System.out.println ("contains(null): " + set.contains (null));
    System.out.println ("contains(\"1\"): " + set.contains ("1"));
    System.out.println ("contains(Integer(2)): " + set.contains (new Integer (2)));
    System.out.println ("contains(\"2\"): " + set.contains ("2"));
    System.out.println ("contains(\"3\"): " + set.contains ("3"));
    System.out.println ("containsAll(before): " + set.containsAll (nset));
    set.addAll (nset);
    System.out.println ("containsAll(after): " + set.containsAll (nset));

    System.out.println ("equals(self): " + set.equals (set));
    System.out.println ("equals(other): " + set.equals (nset));
    Set nnset = new HashSet ();
    nnset.addAll (set);
    System.out.println ("equals(another): " + set.equals (nnset));
    System.out.println ("hashCode(self): " + set.hashCode ());
    System.out.println ("hashCode(other): " + nset.hashCode ());
    System.out.println ("hashCode(another): " + nnset.hashCode ());

    set.remove (null);
    pp ("remove(null)", set);
    set.remove ("abcd");
    pp ("remove(\"abcd\")", set);
    set.removeAll (nset);
    pp ("removeAll(other)", set);
    nnset.clear ();
    nnset.add (new Integer (2));
    nnset.add ("2");
    // Only Integer 2 is in both sets here, so every other value's record is removed.
    set.retainAll (nnset);
    pp ("retainAll(another)", set);
    System.out.println ("size: " + set.size ());

    System.out.println ("toArray: " + set.toArray ());
    System.out.println ("toArray[]: " + set.toArray (new Object []{}));
    System.out.println ("same size: " + (set.toArray ().length == set.size ()));
    System.out.println ("same size: " + (set.toArray (new Object []{}).length == set.size ()));

    System.out.println ("");
  }

  private static void
  iteratorTests (Set set)
  {
    System.out.println ("iteratorTests");

    pp ("start", set);
    set.clear ();
    pp ("clear", set);

    Iterator iter =null;

    iter = set.iterator ();
    while (iter.hasNext ())
      System.out.println ("iter1: " + iter.next ());

    set.add (null);
    set.add ("1");
    set.add (new Integer (2));
    pp ("add", set);

    iter = set.iterator ();
    while (iter.hasNext ())
      System.out.println ("iter2: " + iter.next ());

    // Deletes the Integer elements through the returned iterator rather than through remove.
    iter = set.iterator ();
    while (iter.hasNext ())
    {
      Object o = iter.next ();
      if (o instanceof Integer)
        iter.remove ();
    }
    pp ("remove", set);

    iter = set.iterator ();
    while (iter.hasNext ())
    {
      iter.next ();
      iter.remove ();
    }
    pp ("removeAll", set);

    set.add (null);
    pp ("finish", set);

    System.out.println ("");
  }

  private static void
  strictTests (String file)
    throws IOException
  {
    System.out.println ("strictTests");
    PersistentSet set;

    set = new PersistentSet (file, true);
    try
    {
      // A Thread does not implement Serializable, so this exercises the strict check; any
      // exception is printed.
      set.add (new Thread ());
    }
    catch (Exception ex)
    {
      System.out.println ("add: " + ex);
    }
    set.close ();

    set = new PersistentSet (file, false);
    // With the check off, the same value reaches the Serializable cast in addFile.
    set.add (new Thread ());
    pp ("add", set);
    set.close ();

    // Reopens with default strictness to show what actually reached the file.
    set = new PersistentSet (file);
    pp ("new", set);
    set.close ();

    System.out.println ("");
  }

  private static void
  serializationTests (String file)
    throws IOException
  {
    System.out.println ("serializationTests");
    PersistentSet set = new PersistentSet (file);
    pp ("start", set);
    // Serializes the whole set; m_sfile is left out because it is transient.
    byte [] data = JMSUtils.toBytes (set);
    System.out.println ("toBytes: " + data);
    pp ("toBytes", set);
    try
    {
      // Deserializes while this instance still has the file open; any exception is printed.
      JMSUtils.toSerializable (data);
    }
    catch (Exception ex)
    {
      System.out.println ("toSerializable: " + ex);
    }
    set.close ();

    // After close, deserializing again makes readObject rebuild the set from the file.
    set = (PersistentSet) JMSUtils.toSerializable (data);
    pp ("after", set);
    set.close ();

    System.out.println ("");
  }
}
