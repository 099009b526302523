package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * An &lt;ejb-entity-ref&gt; of the &lt;relationships&gt; element: an entity bean outside the jar
 * that a relationship role names by its remote-ejb-name. getName() is that name; the reference
 * itself (ejb-ref-name, home, remote, ejb-link) finds the bean like an ejb-ref.
 */
public class EJBEntityReference
  extends EJBReference
{
  private String remoteEJBName;

  public EJBEntityReference( Node node, boolean local )
    throws InstantiationException
  {
    super( node, local );
    if ( remoteEJBName == null )
      throw new InvalidEJBAssemblyException( "ejb-entity-ref tag with missing remote-ejb-name subtag", "22.5" );
  }

  protected boolean parseNode( String tag, String value )
  {
    if ( tag.equals( "remote-ejb-name" ) )
    {
      remoteEJBName = value;
      return true;
    }
    return super.parseNode( tag, value );
  }

  /**
   * The remote-ejb-name that relationship roles use for the entity.
   */
  public String getName()
  {
    return remoteEJBName;
  }

  /**
   * Entity, unless the descriptor says otherwise.
   */
  public String getType()
  {
    return super.getType() == null ? "Entity" : super.getType();
  }

  protected String getTagName()
  {
    return "ejb-entity-ref";
  }

  protected void writeElements( PrintWriter out, String indention )
  {
    out.println( indention + "<remote-ejb-name>" + XMLUtils.encode( remoteEJBName ) + "</remote-ejb-name>" );
    super.writeElements( out, indention );
  }

  public int compareTo( Object other )
  {
    return remoteEJBName.compareTo( ( (EJBEntityReference) other ).remoteEJBName );
  }
}
