/*
 * Builds a vertical Swing panel with one labelled combo box per resource type, filled with the
 * resource names the installation client reports, and lets callers read back the name chosen for a
 * type. The constructor walks RESOURCE_TYPES in label/type pairs and calls addBox for each pair.
 * addBox fills the box and may preselect a default. getLocation later finds the box by its type
 * name.
 */
package com.dorbevel.client.eardeployer;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ResourceDefaultsPanel
  extends JPanel
{
  private Map comboBoxes;

  private ApplicationInstallationClient client;

  public ResourceDefaultsPanel( ApplicationInstallationClient client )
    throws InstantiationException, RemoteException
  {
    this.comboBoxes = new HashMap();

    this.client = client;
    setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
    // RESOURCE_TYPES alternates display label and Java type name, so each step of two passes one
    // pair, for example "JMS Queue" with "javax.jms.Queue".
    for( int i = 0; i < RESOURCE_TYPES.length; i += 2)
      addBox( RESOURCE_TYPES[i], RESOURCE_TYPES[ i + 1] );

  }

  protected void addBox( String name, String type )
    throws InstantiationException, RemoteException
  {
    add( new JLabel( name ) );
    Set resources;
    // Data sources are listed from the administrator's CMP data source names, copied into a set;
    // every other type is listed through client.getResources.
    if( type.equals( "javax.sql.DataSource" ) )
    {
      resources = new HashSet( client.installation.getAdministrator().getCMPDataSourceNames() );
    }
    else
    {
      resources =  client.getResources( type );
    }
    JComboBox box = new JComboBox( resources.toArray() );

    try
    {
      // A box with one entry already shows that entry, so a default is looked up only when there
      // is a choice; any failure in the lookup is ignored and the box keeps its first item.
      if( resources.size() > 1 )
      {
        box.setSelectedItem( client.installation.getResourceFinder().getLocation( "Resource", type ) );
      }
    }
    catch( Throwable t)
    {}
    // Boxes are keyed by type name, not label, so getLocation takes for example
    // "javax.mail.Session".
    comboBoxes.put( type, box );
    add( box );
  }

  /**
   * Returns null for a type that has no box, and for a box with no entries.
   */
  public String getLocation( String type )
  {
    JComboBox box = (JComboBox) comboBoxes.get( type );

    if( box != null )
    {
      return (String) box.getSelectedItem();
    }
    else
    {
      return null;
    }
  }

  private final static String[] RESOURCE_TYPES = {
    "Data Source", "javax.sql.DataSource",
    "Mail Session", "javax.mail.Session",
    "JMS Queue", "javax.jms.Queue",
    "JMS Topic", "javax.jms.Topic",
    "JMS Connection Factory", "javax.jms.ConnectionFactory",
    "JMS Queue Connection Factory", "javax.jms.QueueConnectionFactory",
    "JMS Topic Connection Factory", "javax.jms.TopicConnectionFactory",
  };

}
