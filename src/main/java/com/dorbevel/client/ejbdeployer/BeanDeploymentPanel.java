/*
 * Base of the per-kind deployment panels: a caption of kind and bean name above a PropertyPanel.
 * Subclasses pass the properties as one flat array alternating label and property name, and the
 * constructor splits it into the two parallel arrays PropertyPanel takes.
 */
package com.dorbevel.client.ejbdeployer;

import com.dorbevel.client.assembler.PropertyPanel;
import com.dorbevel.gui.GUIUtils;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The deployment settings of a bean: a caption and the properties, given as pairs of label and
 * property name.
 */
class BeanDeploymentPanel
  extends JPanel
{
  BeanDeploymentPanel( BeanDescriptor bean, String kind, String[] properties, boolean readOnly )
  {
    setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );

    JLabel caption = new JLabel( kind + " " + bean.getName() );
    GUIUtils.makeCaption( caption );
    caption.setAlignmentX( LEFT_ALIGNMENT );
    add( caption );

    // Eight entries become four labels at even indexes and four names at odd ones; with an odd
    // length, integer division drops the last entry.
    String[] labels = new String[properties.length / 2];
    String[] names = new String[properties.length / 2];
    for( int i = 0; i < labels.length; i++ )
    {
      labels[i] = properties[2 * i];
      names[i] = properties[2 * i + 1];
    }
    // The panel's editable flag is the inverse of readOnly.
    PropertyPanel panel = new PropertyPanel( bean, labels, names, !readOnly );
    panel.setAlignmentX( LEFT_ALIGNMENT );
    add( panel );
  }
}
