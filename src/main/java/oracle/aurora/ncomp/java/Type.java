/*
 * Base of the type nodes of the Java compiler front end: each type carries the numeric code of its
 * kind (ClassType passes 10) and its type string.
 */
package oracle.aurora.ncomp.java;

public class Type
{
  /** code of the kind of type */
  protected final int typeCode;

  /** type string this type was built from */
  protected final String typeSig;

  public Type( int typeCode, String typeSig )
  {
    this.typeCode = typeCode;
    this.typeSig = typeSig;
  }
}
