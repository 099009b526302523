/*
 * Table model that shows a MethodContainer's method descriptors as Bean, Method and Arguments
 * columns and translates edited cell text back into descriptor fields. Outside deployment mode it
 * is editable and adds one blank trailing row for new entries. It listens for property changes on
 * the container and refreshes the whole table. createTable builds a JTable on this model and
 * installs a cell editor for each column.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.MethodContainer;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class MethodTableModel
  extends AbstractTableModel
  implements PropertyChangeListener
{
  private MethodContainer container;
  /**
   * True makes every cell read-only and removes the blank trailing row.
   */
  private boolean deployment;

  public MethodTableModel( MethodContainer container, boolean deployment )
  {
    this.deployment = deployment;
    this.container = container;

    this.container.addPropertyChangeListener( this );
  }

  public Object getValueAt( int y, int x )
  {
    // The blank trailing row shows empty text in all columns.
    if( y >= container.getMethods().length )
    {
      return "";
    }
    else
    {

      MethodDescriptor descriptor = container.getMethods()[y ];

      switch( x )
      {
        case 0:
        {
          return descriptor.getBeanName();
        }
        case 1:
        {
          if( descriptor.getType() == MethodDescriptor.ANY )
          {
            return descriptor.getName();
          }
          else
          {
            // Specific methods carry their interface, for example "create (home)"; a wildcard of
            // type ANY shows only its name.
            return descriptor.getName()+ (descriptor.getType() == MethodDescriptor.HOME ? " (home)" : " (remote)");
          }
        }
        case 2:
        {
          // A null parameter list means any overload and shows as empty; {"int", "String"} shows
          // as "(int, String)".
          if( descriptor.getParameterNames() == null )
          {
            return "";
          }
          else
          {
            StringBuffer reply = new StringBuffer();

            reply.append( "(" );

            String[] names = descriptor.getParameterNames();

            for( int i=0; i<names.length; i++)
            {
              if( i > 0 )
              {
                reply.append( ", " );
              }
              reply.append( names[i] );
            }
            reply.append( ")" );

            return reply.toString();
          }
        }
      }

      return "";
    }
  }

  /**
   * The bean column is always editable; other columns need an existing row with a bean name, and
   * arguments also need a specific method rather than none or "*".
   */
  public boolean isCellEditable( int y, int x )
  {
    if( deployment )
    {
      return false;
    }
    else
    {
      if( x==0 )
      {
        return true;
      }
      else
      {
        if( y < container.getMethods().length )
        {
          MethodDescriptor descriptor = container.getMethods()[y];

          if( descriptor.getBeanName() == null )
          {
            return false;
          }
          else
          {
            if( x == 2 &&(descriptor.getName() == null || descriptor.getName().equals( "*" ) ))
            {
              return false;
            }
            else
            {
              return true;
            }
          }
        }
        else
        {
          return false;
        }
      }
    }
  }

  public int getColumnCount()
  {
    return 3;
  }

  public int getRowCount()
  {
    // The extra row is the place where a new entry is typed.
    return container.getMethods().length+(deployment ? 0 : 1);
  }

  public String getColumnName( int x )
  {
    if( x == 0 )
    {
      return "Bean";
    }
    else if( x == 1 )
    {
      return "Method";
    }
    else
    {
      return "Arguments";
    }
  }

  public void setValueAt( Object value, int y, int x )
  {
    if( y >= container.getMethods().length )
    {
      // Typing into the trailing row adds a descriptor for that bean with method "*", then falls
      // through to apply the value to it. Only the bean column can be edited there, so the value
      // is a bean name. A blank value adds nothing.
      if( value.toString().equals( "" ) )
      {
        return;
      }
      else
      {
        container.addMethod( new MethodDescriptor( value.toString(), "*" ) );
      }
    }
    // Relies on a newly added descriptor appearing at index y.
    MethodDescriptor descriptor = container.getMethods()[y];

    if( x == 0 )
    {
      if( value == null || "".equals( value.toString() ) )
      {
        // Clearing the bean name deletes the row.
        container.removeMethod( descriptor );
      }
      else
      {
        // Choosing another bean resets the row to every method ("*", ANY, no arguments), since the
        // old method may not exist on the new bean.
        if( !descriptor.getBeanName().equals( value.toString() ) )
        {
          descriptor.setBeanName( value.toString() );
          descriptor.setName( "*" );
          descriptor.setType( MethodDescriptor.ANY );
          descriptor.setParameterNames( null );
        }
      }
    }
    else if( x == 1 )
    {
      String text = value.toString();

      if( text.equals( "*" ) )
      {
        descriptor.setName( "*" );
        descriptor.setType( MethodDescriptor.ANY );
        descriptor.setParameterNames( null );
      }
      else
      {
        boolean homeMethod = text.endsWith( "(home)" );

        // Text such as "create (home)" gives name "create" and type HOME; any other suffix gives
        // REMOTE. Arguments are cleared because the method changed.
        text = text.substring( 0, text.indexOf( ' ' ) );
        descriptor.setName( text );
        descriptor.setType( homeMethod ? MethodDescriptor.HOME : MethodDescriptor.REMOTE );
        descriptor.setParameterNames( null );
      }
    }
    else
    {
      String text = value.toString();

      if( text.equals( "" ) )
      {
        descriptor.setParameterNames( null );
      }
      else
      {
        // Parentheses, spaces and commas all separate tokens, so "(int, String[])" becomes {"int",
        // "String[]"}.
        StringTokenizer tokenizer = new StringTokenizer( text, "() ," );

        List names = new ArrayList();
        while( tokenizer.hasMoreTokens() )
        {
          names.add( tokenizer.nextToken() );
        }

        descriptor.setParameterNames( (String[]) names.toArray( new String[names.size()] ) );
      }
    }
  }

  public static JTable createTable( MethodContainer container, boolean deployment )
  {
    JTable table = new JTable( new MethodTableModel( container, deployment ) );

    // The bean column offers the names listed by BeanComboBoxModel for the container's jar.
    table.getColumnModel().getColumn( 0 ).setCellEditor( new DefaultCellEditor( new JComboBox( new BeanComboBoxModel( container.getJar() ) ) ) );
    table.getColumnModel().getColumn( 1 ).setCellEditor( new BeanMethodTableCellEditor( ) );
    table.getColumnModel().getColumn( 2 ).setCellEditor( new BeanMethodArgumentsTableCellEditor() );

    return table;
  }

  /**
   * Any container property change redraws every row, because methods may have been added or
   * removed.
   */
  public void propertyChange( PropertyChangeEvent event )
  {
    fireTableDataChanged();
  }

  public MethodContainer getContainer()
  {
    return container;
  }
}
