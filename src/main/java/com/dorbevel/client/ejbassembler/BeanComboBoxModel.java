package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

/**
 * The names of a jar's beans, sorted, after an empty entry (choosing it removes a method row).
 */
public class BeanComboBoxModel
  extends DefaultComboBoxModel
{
  public BeanComboBoxModel( EJBPackage jar )
  {
    List names = new ArrayList( jar.getBeanNames() );

    Collections.sort( names );
    addElement( "" );
    for( int i = 0; i < names.size(); i++ )
    {
      addElement( names.get( i ) );
    }
  }
}
