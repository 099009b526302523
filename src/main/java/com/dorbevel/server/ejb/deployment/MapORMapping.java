package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * The table of a map field: a row for each entry, holding the owning entity's primary key, the
 * entry's key (of the descriptor's key-type, else java.lang.String) and its value.
 */
public class MapORMapping
  extends ORMapping
{
  private String mapKeyType;
  private ContainerManagedField mapKeyField;

  public MapORMapping( ContainerManagedField orField )
  {
    super( orField );
  }

  public void init( EJBContainer container, DatabaseSchema schema )
    throws InstantiationException
  {
    super.init( container, schema );
    mapKeyField = new ContainerManagedField( null, this, "key" );
    mapKeyField.init( container, schema, null, mapKeyType == null ? String.class : loadType( mapKeyType ) );
  }

  /**
   * The column(s) of the entries' keys.
   */
  public ContainerManagedField getMapKeyField()
  {
    return mapKeyField;
  }

  public void parseOrionXML( Node node )
    throws InstantiationException
  {
    super.parseOrionXML( node );
    mapKeyType = XMLUtils.getNodeAttribute( node, "key-type" );
  }

  protected void writeOrionAttributes( PrintWriter out )
  {
    super.writeOrionAttributes( out );
    if ( mapKeyType != null )
      out.print( " key-type=\"" + XMLUtils.encode( mapKeyType ) + "\"" );
  }
}
