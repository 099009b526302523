/*
 * Deployment settings of an entity bean: four properties shown through the base class. When the
 * panel is editable and an installation holds a live installation object, it adds a combo box of
 * the server's CMP data source names, and the choice is written into the bean's data source name.
 */
package com.dorbevel.client.ejbdeployer;

import com.dorbevel.client.eardeployer.ApplicationInstallationClient;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * The deployment settings of an entity bean: where its home is bound, its table and data source;
 * while installing, the data source can be chosen from those of the server.
 */
public class EntityBeanDeploymentPanel
  extends BeanDeploymentPanel
{
  public EntityBeanDeploymentPanel( final EntityBeanDescriptor bean, ApplicationInstallationClient installation, boolean readOnly )
    throws Exception
  {
    super( bean, "Entity bean",
           new String[] { "JNDI location", "location", "Table", "tableName", "Data source", "dataSourceName",
                          "Maximum instances", "maxInstances" }, readOnly );

    // Both the client and its installation field must be set; otherwise only the plain property
    // fields appear.
    if( !readOnly && installation != null && installation.installation != null )
    {
      // The names are copied into a Vector for the JComboBox constructor; this server call is why
      // the constructor declares Exception.
      Vector names = new Vector( installation.installation.getAdministrator().getCMPDataSourceNames() );
      final JComboBox box = new JComboBox( names );

      // Set before the listener is added, so the initial selection writes nothing; a name not in
      // the list leaves a non-editable box's selection as it was.
      box.setSelectedItem( bean.getDataSourceName() );
      box.addItemListener( new ItemListener()
      {
        public void itemStateChanged( ItemEvent e )
        {
          // Only the SELECTED event of a change is acted on, so each choice is written once.
          if( e.getStateChange() == ItemEvent.SELECTED )
          {
            bean.setDataSourceName( (String) e.getItem() );
          }
        }
      } );
      JLabel label = new JLabel( "Data sources of the server" );
      label.setAlignmentX( LEFT_ALIGNMENT );
      box.setAlignmentX( LEFT_ALIGNMENT );
      // Capping the box at its preferred size keeps BoxLayout from stretching it.
      box.setMaximumSize( box.getPreferredSize() );
      add( label );
      add( box );
    }
  }
}
