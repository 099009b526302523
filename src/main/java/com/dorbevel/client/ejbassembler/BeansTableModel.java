/*
 * Shows the jar's beans as a Swing table, reading each row from jar.getBeans() on every call, so
 * the table follows the list as it is now. The fourth column, the home location, appears only when
 * deployment is true. Only that column's cells for ExposableBeanDescriptor beans can be edited,
 * and setValueAt writes the edited string back to the descriptor.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import javax.swing.table.AbstractTableModel;

/**
 * The beans of a jar: name, kind and bean class; in deployment mode also the JNDI location of the
 * bean's home, which may be changed there.
 */
public class BeansTableModel
  extends AbstractTableModel
{
  /**
   * Titles by column index; outside deployment getColumnCount stops at 3, so the "Location" title
   * is never asked for there.
   */
  private static final String[] COLUMNS = { "Name", "Type", "Bean class", "Location" };

  private EJBPackage jar;
  private boolean deployment;

  public BeansTableModel( EJBPackage jar, boolean deployment )
  {
    this.jar = jar;
    this.deployment = deployment;
  }

  public int getRowCount()
  {
    return jar.getBeans().size();
  }

  public int getColumnCount()
  {
    return deployment ? 4 : 3;
  }

  public String getColumnName( int x )
  {
    return COLUMNS[x];
  }

  public Object getValueAt( int y, int x )
  {
    BeanDescriptor bean = (BeanDescriptor) jar.getBeans().get( y );

    switch( x )
    {
      case 0:
        return bean.getName();
      case 1:
        return getType( bean );
      case 2:
        return bean.getEJBClassName();
      default:
        // The default branch serves column 3; beans that are not ExposableBeanDescriptor show an
        // empty string.
        return bean instanceof ExposableBeanDescriptor ? ( (ExposableBeanDescriptor) bean ).getLocation() : "";
    }
  }

  /**
   * Picks the label by descriptor subclass in the order entity, message-driven, session; any other
   * descriptor gives an empty string.
   */
  static String getType( BeanDescriptor bean )
  {
    if( bean instanceof EntityBeanDescriptor )
    {
      return ( (EntityBeanDescriptor) bean ).isContainerManaged() ? "Entity (container-managed)" : "Entity (bean-managed)";
    }
    if( bean instanceof MessageDrivenBeanDescriptor )
    {
      return "Message-driven";
    }
    if( bean instanceof SessionBeanDescriptor )
    {
      return ( (SessionBeanDescriptor) bean ).isStateful() ? "Stateful session" : "Stateless session";
    }
    return "";
  }

  public boolean isCellEditable( int y, int x )
  {
    // Limiting edits to column 3 of exposable beans is what lets setValueAt cast without a check,
    // since JTable starts an editor only on editable cells.
    return x == 3 && jar.getBeans().get( y ) instanceof ExposableBeanDescriptor;
  }

  public void setValueAt( Object value, int y, int x )
  {
    ( (ExposableBeanDescriptor) jar.getBeans().get( y ) ).setLocation( value.toString() );
  }
}
