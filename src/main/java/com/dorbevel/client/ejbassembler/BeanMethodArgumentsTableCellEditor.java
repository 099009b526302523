package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.MethodDescriptor;

import java.lang.reflect.Method;

import javax.swing.DefaultComboBoxModel;

/**
 * Edits the arguments column of a MethodTableModel: the parameter lists of the row's method, as
 * "(int, java.lang.String)", after an empty entry (any parameters).
 */
public class BeanMethodArgumentsTableCellEditor
  extends BeanMethodTableCellEditor
{
  public BeanMethodArgumentsTableCellEditor()
  {
    super( "" );
  }

  protected void addChoices( DefaultComboBoxModel model, MethodDescriptor descriptor, Class type, boolean home )
  {
    if( type == null || descriptor.getType() != ( home ? MethodDescriptor.HOME : MethodDescriptor.REMOTE ) )
    {
      return;
    }
    Method[] methods = type.getMethods();

    for( int i = 0; i < methods.length; i++ )
    {
      if( methods[i].getName().equals( descriptor.getName() ) )
      {
        String choice = BeanMethodTreeNode.getSignature( methods[i] ).substring( methods[i].getName().length() );

        if( model.getIndexOf( choice ) < 0 )
        {
          model.addElement( choice );
        }
      }
    }
  }
}
