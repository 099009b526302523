/*
 * Combo box model listing the names of a class's public fields, optionally headed by an empty
 * entry. The list is built once, in the constructor, and isValid lets subclasses filter which
 * fields appear. A null class yields only the optional blank entry.
 */
package com.dorbevel.client.ejbassembler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class FieldComboBoxModel
  extends DefaultComboBoxModel
{
  private Class type;
  private boolean listBlank;
  private List fieldNames;

  public FieldComboBoxModel( Class type, boolean listBlank )
  {
    this.type = type;
    this.listBlank = listBlank;

    init();
  }

  protected void init()
  {
    fieldNames = new ArrayList();
    if( listBlank )
    {
      // The blank first entry lets the user choose no field.
      fieldNames.add( "" );
    }
    if( type != null )
    {
      Field[] fields = type.getFields();

      for( int i=0; i<fields.length; i++)
      {
        if( isValid( fields[i] ) )
        {
          fieldNames.add( fields[i].getName() );
        }
      }
    }
  }

  /**
   * Accepts every field; subclasses override it to narrow the list.
   */
  protected boolean isValid( Field field )
  {
    return true;
  }

  public int getSize()
  {
    return fieldNames.size();
  }

  public Object getElementAt( int pos )
  {
    return fieldNames.get( pos );
  }
}
