package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MethodContainer;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;

import java.awt.Component;
import java.lang.reflect.Method;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * Edits the method column of a MethodTableModel: "*" or a method of the row's bean, as
 * "name (home)" or "name (remote)".
 */
public class BeanMethodTableCellEditor
  extends DefaultCellEditor
{
  private String firstChoice;

  public BeanMethodTableCellEditor()
  {
    this( "*" );
  }

  /**
   * firstChoice is offered first, whatever the bean.
   */
  protected BeanMethodTableCellEditor( String firstChoice )
  {
    super( new JComboBox() );
    this.firstChoice = firstChoice;
    ( (JComboBox) getComponent() ).setEditable( true );
  }

  public Component getTableCellEditorComponent( JTable table, Object value, boolean selected, int row, int column )
  {
    DefaultComboBoxModel model = new DefaultComboBoxModel();
    model.addElement( firstChoice );
    MethodContainer container = ( (MethodTableModel) table.getModel() ).getContainer();

    if( row < container.getMethods().length )
    {
      MethodDescriptor descriptor = container.getMethods()[row];
      BeanDescriptor bean = container.getJar().getBean( descriptor.getBeanName() );

      if( bean instanceof ExposableBeanDescriptor )
      {
        try
        {
          addChoices( model, descriptor, ( (ExposableBeanDescriptor) bean ).getHome(), true );
          addChoices( model, descriptor, ( (ExposableBeanDescriptor) bean ).getRemote(), false );
        }
        catch( Throwable t )
        {
          // the interfaces cannot be loaded: only the first choice and the typed text remain
        }
      }
    }
    ( (JComboBox) getComponent() ).setModel( model );
    return super.getTableCellEditorComponent( table, value, selected, row, column );
  }

  /**
   * Adds the choices for the methods of an interface (null when the bean has none).
   */
  protected void addChoices( DefaultComboBoxModel model, MethodDescriptor descriptor, Class type, boolean home )
  {
    Method[] methods = type == null ? new Method[0] : type.getMethods();

    for( int i = 0; i < methods.length; i++ )
    {
      String choice = methods[i].getName() + ( home ? " (home)" : " (remote)" );

      if( model.getIndexOf( choice ) < 0 )
      {
        model.addElement( choice );
      }
    }
  }
}
