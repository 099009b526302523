/*
 * Editor for a whole jar. The constructor only fixes the mode, and setEJBJar builds the content: a
 * caption, a property editor for display name and description outside deployment, and the beans
 * table.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.client.assembler.PropertyPanel;
import com.dorbevel.gui.GUIUtils;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * An EJB jar: its names (editable outside deployment mode) and the table of its beans.
 */
public class EJBJarPanel
  extends JPanel
{
  private boolean deployment;

  public EJBJarPanel( boolean deployment )
  {
    super( new BorderLayout() );
    this.deployment = deployment;
  }

  public void setEJBJar( EJBPackage jar )
    throws InstantiationException
  {
    // Clearing first lets setEJBJar be called again on the same panel without stacking old
    // components; revalidate and repaint then lay out and draw the new ones.
    removeAll();

    JPanel top = new JPanel( new BorderLayout() );
    // The jar's name stands in when it has no display name.
    JLabel caption = new JLabel( "EJB jar " + ( jar.getDisplayName() == null ? jar.getName() : jar.getDisplayName() ) );
    GUIUtils.makeCaption( caption );
    top.add( caption, BorderLayout.NORTH );
    if( !deployment )
    {
      top.add( new PropertyPanel( jar, new String[] { "Display name", "Description" }, new String[] { "displayName", "description" } ) );
    }
    add( top, BorderLayout.NORTH );

    JScrollPane beans = new JScrollPane( new JTable( new BeansTableModel( jar, deployment ) ) );
    GUIUtils.addTitledBorder( beans, "Beans" );
    add( beans );
    revalidate();
    repaint();
  }
}
