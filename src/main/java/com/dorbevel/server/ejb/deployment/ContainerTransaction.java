/*
 * Holds the transaction attribute that a container-transaction element gives to its methods, built
 * either from a code or by reading the element's DOM children, and writes the element back in the
 * same shape. The parsing constructor fills the inherited description and method list and maps the
 * trans-attribute text to a code through getTransactionType. writeXML reverses that through
 * getTransactionName. Codes are indexes into NAMES, so the two static lookups are inverses over 1
 * to 6.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A &lt;container-transaction&gt;: the transaction attribute of its methods. The attribute codes
 * are 1 Required, 2 NotSupported, 3 Mandatory, 4 Supports, 5 Never and 6 RequiresNew.
 */
public class ContainerTransaction
  extends MethodContainer
  implements XMLizable
{
  public static final int REQUIRED = 1;
  public static final int NOT_SUPPORTED = 2;
  public static final int MANDATORY = 3;
  public static final int SUPPORTS = 4;
  public static final int NEVER = 5;
  public static final int REQUIRES_NEW = 6;

  /**
   * Index 0 is null so that each code is its own index and 0 can mean "not read yet". The lookups
   * start at 1, so the null entry is never dereferenced.
   */
  private static final String[] NAMES = { null, "Required", "NotSupported", "Mandatory", "Supports", "Never", "RequiresNew" };

  private int transactionType;

  public ContainerTransaction( EJBPackage jar, int transactionType )
  {
    super( jar );
    this.transactionType = transactionType;
  }

  public ContainerTransaction( EJBPackage jar, Node node )
    throws InstantiationException
  {
    super( jar );

    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node child = children.item( i );
      String tag = child.getNodeName();

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      else if ( tag.equals( "description" ) )
        setDescription( XMLUtils.getStringValue( child ) );
      else if ( tag.equals( "method" ) )
        addMethod( new MethodDescriptor( child ) );
      else if ( tag.equals( "trans-attribute" ) )
        transactionType = getTransactionType( XMLUtils.getStringValue( child ) );
      else
        throw new InvalidEJBAssemblyException( "Unknown container-transaction subtag: " + tag, "22.5" );
    }

    // The field starts at 0 and only a trans-attribute sets it, so 0 here means the tag was
    // absent. When the tag appears twice, the last one wins.
    if ( transactionType == 0 )
      throw new InvalidEJBAssemblyException( "container-transaction with missing trans-attribute subtag", "22.5" );
  }

  /**
   * The code of an attribute name, in any letter case.
   */
  public static int getTransactionType( String name )
    throws InstantiationException
  {
    // Example: "requiresnew" fails indices 1 to 5 and matches "RequiresNew" at 6, so the method
    // returns 6. A null name matches nothing and falls through to the exception.
    for ( int i = 1; i < NAMES.length; i++ )
      if ( NAMES[i].equalsIgnoreCase( name ) )
        return i;
    throw new InvalidEJBAssemblyException( "Illegal trans-attribute value: " + name + ", legal values are NotSupported, Supports, Required, RequiresNew, Mandatory and Never", "17.4.1" );
  }

  /**
   * The attribute name of a code, as the descriptor writes it.
   */
  public static String getTransactionName( int type )
  {
    if ( type < 1 || type >= NAMES.length )
      throw new IllegalArgumentException( "Unknown transaction type: " + type );
    return NAMES[type];
  }

  public int getTransactionType()
  {
    return transactionType;
  }

  public void setTransactionType( int transactionType )
  {
    this.transactionType = transactionType;
  }

  public void writeXML( PrintWriter out, String indention )
    throws IOException
  {
    out.println( indention + "<container-transaction>" );
    if ( getDescription() != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( getDescription() ) + "</description>" );
    XMLUtils.writeAll( Arrays.asList( getMethods() ), out, indention + "\t" );
    // setTransactionType stores any int, so a code outside 1 to 6 makes this call throw
    // IllegalArgumentException after the opening tags are already printed.
    out.println( indention + "\t<trans-attribute>" + getTransactionName( transactionType ) + "</trans-attribute>" );
    out.println( indention + "</container-transaction>" );
  }
}
