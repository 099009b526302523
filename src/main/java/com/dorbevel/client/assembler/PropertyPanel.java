/*
 * Builds one row per requested property, in the order of names. Each name is matched against the
 * bean's introspected properties, and only a match with a read method gets a row. A name with no
 * such match is left out without notice. If building throws, a label with the error is added after
 * the rows already built. Every edit goes through set, which passes the text to
 * ObjectUtils.setProperty.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.util.ObjectUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits the named bean properties of a descriptor: a check box for a boolean, else a text field
 * whose text is set when Enter is pressed or the field is left (an empty text sets null on a
 * text property).
 */
public class PropertyPanel
  extends JPanel
{
  private Object bean;
  private boolean editable;

  public PropertyPanel( Object bean, String[] labels, String[] names )
  {
    this( bean, labels, names, true );
  }

  /**
   * With editable false the values are only shown.
   */
  public PropertyPanel( Object bean, String[] labels, String[] names, boolean editable )
  {
    this.bean = bean;
    this.editable = editable;
    setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );

    try
    {
      PropertyDescriptor[] descriptors = Introspector.getBeanInfo( bean.getClass() ).getPropertyDescriptors();

      for( int i = 0; i < names.length; i++ )
      {
        for( int j = 0; j < descriptors.length; j++ )
        {
          // labels[i] captions names[i], so labels must have at least as many entries as names.
          if( descriptors[j].getName().equals( names[i] ) && descriptors[j].getReadMethod() != null )
          {
            add( labels[i], descriptors[j] );
          }
        }
      }
    }
    catch( Exception e )
    {
      add( new JLabel( e.toString() ) );
    }
  }

  private void add( String label, final PropertyDescriptor descriptor )
    throws Exception
  {
    Object value = descriptor.getReadMethod().invoke( bean );
    // A property with no write method is shown read-only even when the panel is editable.
    boolean editable = this.editable && descriptor.getWriteMethod() != null;

    if( descriptor.getPropertyType() == boolean.class )
    {
      // Only Boolean.TRUE shows as checked, so a null value shows unchecked; a toggle sends "true"
      // or "false" as text.
      final JCheckBox box = new JCheckBox( label, Boolean.TRUE.equals( value ) );
      box.setEnabled( editable );
      box.setAlignmentX( LEFT_ALIGNMENT );
      box.addActionListener( new ActionListener()
      {
        public void actionPerformed( ActionEvent e )
        {
          set( descriptor.getName(), String.valueOf( box.isSelected() ) );
        }
      } );
      add( box );
      return;
    }

    // A null value shows as empty text, which set turns back into null.
    final JTextField field = new JTextField( value == null ? "" : value.toString() );
    field.setEditable( editable );
    field.setAlignmentX( LEFT_ALIGNMENT );
    // The height is fixed to the preferred height so that BoxLayout stretches the field only in
    // width.
    field.setMaximumSize( new java.awt.Dimension( Integer.MAX_VALUE, field.getPreferredSize().height ) );
    field.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        set( descriptor.getName(), field.getText() );
      }
    } );
    // Leaving the field also writes the text, so an edit is kept without Enter; Enter followed by
    // leaving the field writes it twice.
    field.addFocusListener( new FocusAdapter()
    {
      public void focusLost( FocusEvent e )
      {
        set( descriptor.getName(), field.getText() );
      }
    } );
    JLabel caption = new JLabel( label );
    caption.setAlignmentX( LEFT_ALIGNMENT );
    add( caption );
    add( field );
  }

  private void set( String name, String text )
  {
    try
    {
      // A rejected value is reported, and the field keeps the rejected text.
      ObjectUtils.setProperty( bean, name, text.equals( "" ) ? null : text, false, false );
    }
    catch( Exception e )
    {
      JOptionPane.showMessageDialog( this, e.toString(), "Invalid value for " + name, JOptionPane.ERROR_MESSAGE );
    }
  }
}
