/*
 * "Fields" tree node whose children describe an entity bean's persistent fields, built on first
 * use by getChildAt or getChildCount. For CMP 2.0 beans the children come from the JavaBeans
 * properties of the EJB class. Otherwise they come from its public, non-static, non-final fields.
 * In deployment mode only entries with a container-managed field descriptor are shown. For
 * field-based beans those descriptors are also initialised with the field's type. The tree model
 * listener is handed on to every child node.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.gui.AwareTreeNode;
import com.dorbevel.gui.IconAware;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class EntityBeanFieldsTreeNode
  extends AwareTreeNode
  implements IconAware
{
  private EntityBeanDescriptor descriptor;
  private EntityBeanFieldTreeNode[] children;
  /**
   * True hides everything that has no container-managed field descriptor.
   */
  private boolean deployment;
  private TreeModelListener listener;

  public EntityBeanFieldsTreeNode( TreeModelListener listener, TreeNode parent, EntityBeanDescriptor descriptor, boolean deployment )
  {
    super( parent );

    this.descriptor = descriptor;
    this.deployment = deployment;
    this.listener = listener;
  }

  protected void init()
  {
    Class type = descriptor.getEJBClass();
    if( type == null )
    {
      children = new EntityBeanFieldTreeNode[0];
    }
    else
    {
      List nodes = new ArrayList();

      if( descriptor.isCMP2_0() )
      {
        try
        {
          // getBeanInfo also reports inherited properties, including the class property from
          // Object, so outside deployment mode such properties get nodes too.
          PropertyDescriptor[] descriptors = Introspector.getBeanInfo(type).getPropertyDescriptors();

          for( int i=0; i<descriptors.length; i++)
          {
            // A null result marks the property as not container managed, which hides it in
            // deployment mode.
            ContainerManagedField cmtField = descriptor.getContainerManagedField( descriptors[i].getName(), descriptor );

            if( !deployment || cmtField != null )
            {
              nodes.add( new EntityBeanFieldTreeNode( listener, this, descriptor, null, descriptors[i], cmtField ) );
            }
          }
        }
        catch( IntrospectionException e )
        {
          // The error is shown in a dialog, and the node then has no children.
          JOptionPane.showMessageDialog( null, e.getMessage(), "Error introspecting EJB '"+ descriptor.getEJBClass().getName()+ "'" ,JOptionPane.ERROR_MESSAGE, null );
        }
      }
      else
      {
        Field[] fields = type.getFields();
        for( int i=0; i<fields.length; i++)
        {
          Field field = fields[i];

          // Only public, non-static, non-final fields are candidates for container-managed fields.
          if( ! Modifier.isStatic( field.getModifiers() ) && ! Modifier.isFinal( field.getModifiers()) && Modifier.isPublic( field.getModifiers() ) )
          {
            ContainerManagedField cmtField = descriptor.getContainerManagedField( field.getName(), descriptor );

            if( !deployment || cmtField != null )
            {
              if( deployment && cmtField != null )
              {
                try
                {
                  // The descriptor is initialised with the bean class and the field's declared
                  // type; a failure is printed and the node is still added.
                  cmtField.init( null, null, type, field.getType() );
                }
                catch( InstantiationException e )
                {
                  e.printStackTrace();
                }
              }

              // Field-based children get the Field and a null property descriptor; the CMP 2.0
              // branch passes the reverse.
              nodes.add( new EntityBeanFieldTreeNode( listener, this, descriptor, field, null, cmtField ) );
            }
          }
        }
      }
      children = (EntityBeanFieldTreeNode[]) nodes.toArray( new EntityBeanFieldTreeNode[nodes.size()] );
    }
  }

  public TreeNode getChildAt( int pos )
  {
    if( children == null )
    {
      init();
    }
    return children[pos];
  }

  public int getChildCount()
  {
    if( children == null )
    {
      init();
    }
    return children.length;
  }

  public String toString()
  {
    return "Fields";
  }

  public String getIconName()
  {
    return "fields";
  }
}
