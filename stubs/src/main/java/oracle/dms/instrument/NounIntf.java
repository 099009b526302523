// Stands in for the monitoring library's noun interface (oracle.dms.instrument.NounIntf): a named
// node of the in-memory metric tree that Spy reads.
package oracle.dms.instrument;

public interface NounIntf
{
  /** Removes the noun, its child nouns and their metrics from the tree. */
  void destroy();
}
