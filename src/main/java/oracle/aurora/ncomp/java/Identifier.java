/*
 * A name of the Java compiler front end, possibly qualified by dots ("java.lang.String").
 * toString() gives the whole name, getName() the last part of it ("String").
 */
package oracle.aurora.ncomp.java;

public class Identifier
{
  private final String name;

  public Identifier( String name )
  {
    this.name = name;
  }

  /**
   * the unqualified name: the part after the last dot.
   */
  public Identifier getName()
  {
    return new Identifier( name.substring( name.lastIndexOf( '.' ) + 1 ) );
  }

  public String toString()
  {
    return name;
  }
}
