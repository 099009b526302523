/*
 * Looks up a DMS noun by name through the application server's noun factory and returns the names
 * of its direct child nouns, in the order its vector lists them.
 */
package oracle.oc4j.admin.management.util;

import com.dorbevel.server.ApplicationServer;

import java.util.Enumeration;
import java.util.Vector;

import oracle.dms.console.NounFactoryIntf;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.NounIntf;

/**
 * Assists with DMS information.
 */
public final class DMSHelper {

  /* Method to get Children Names from a given DMS Noun 
   * es. instanceid: top:children:j2ee:children:j2eeapplication:...
   * 
   */
    public static String [] getDMSChildrenName(String rootName) {
      NounFactoryIntf factory = ApplicationServer.nounFactory();
      NounIntf rootNoun = factory.get(rootName);
      Noun rNoun = (Noun)rootNoun;
      // An unknown root name yields an empty array instead of null.
      if (rNoun == null)
      {
        return new String[0];
      }
      Vector childNouns = rNoun.getNouns();
      // The array is sized from the vector, and the loop fills one slot per child.
      String [] res = new String[childNouns.size()];
      int i=0;
      Enumeration e = childNouns.elements();
      while (e.hasMoreElements())
      {
        Noun child = (Noun)e.nextElement();
        res[i++]= child.getName();
      }
      return res;
    }
    
    
}
