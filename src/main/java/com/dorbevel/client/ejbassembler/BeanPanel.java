package com.dorbevel.client.ejbassembler;

import com.dorbevel.client.assembler.PropertyPanel;
import com.dorbevel.gui.GUIUtils;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The editor of a bean: its kind as the caption, its names and classes on the left, and the
 * settings of its kind (rightTypePanel, filled by the subclasses) on the right. Components added
 * to the panel or to rightTypePanel are stacked at their preferred height.
 */
public class BeanPanel
  extends JPanel
{
  protected JPanel rightTypePanel;

  public BeanPanel( BeanDescriptor bean )
  {
    setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );

    JLabel caption = new JLabel( BeansTableModel.getType( bean ) + " bean " + bean.getName() );
    GUIUtils.makeCaption( caption );
    add( caption );

    JPanel row = new JPanel( new GridLayout( 1, 2, 10, 0 ) );
    row.add( new PropertyPanel( bean, new String[] { "EJB name", "Display name", "Description", "Bean class", "Home interface",
                                                     "Remote interface", "Local home interface", "Local interface" },
                                new String[] { "name", "displayName", "description", "EJBClassName", "homeName", "remoteName",
                                               "localHomeName", "localName" } ) );
    rightTypePanel = new JPanel()
    {
      protected void addImpl( Component component, Object constraints, int index )
      {
        super.addImpl( stack( component ), constraints, index );
      }
    };
    rightTypePanel.setLayout( new BoxLayout( rightTypePanel, BoxLayout.Y_AXIS ) );
    row.add( rightTypePanel );
    add( row );
  }

  protected void addImpl( Component component, Object constraints, int index )
  {
    super.addImpl( stack( component ), constraints, index );
  }

  static Component stack( Component component )
  {
    if( component instanceof JComponent )
    {
      ( (JComponent) component ).setAlignmentX( LEFT_ALIGNMENT );
      ( (JComponent) component ).setMaximumSize( new Dimension( Integer.MAX_VALUE, component.getPreferredSize().height ) );
    }
    return component;
  }
}
