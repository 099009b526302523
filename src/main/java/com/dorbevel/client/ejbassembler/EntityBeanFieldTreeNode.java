package com.dorbevel.client.ejbassembler;

import com.dorbevel.gui.AwareTreeNode;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.ClassUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

/**
 * A field of an entity bean: a public field, or for a CMP 2.0 bean a bean property, with its
 * container-managed field when it has one (marked "[cmp]").
 */
public class EntityBeanFieldTreeNode
  extends AwareTreeNode
{
  private String name;
  private Class type;
  private ContainerManagedField field;

  public EntityBeanFieldTreeNode( TreeModelListener listener, TreeNode parent, EntityBeanDescriptor descriptor, Field field,
                                  PropertyDescriptor property, ContainerManagedField containerManagedField )
  {
    super( parent );
    this.name = field != null ? field.getName() : property.getName();
    this.type = field != null ? field.getType() : property.getPropertyType();
    this.field = containerManagedField;
  }

  public ContainerManagedField getContainerManagedField()
  {
    return field;
  }

  public String toString()
  {
    return name + ( type == null ? "" : " (" + ClassUtils.getSourceNotation( type, 0 ) + ")" ) + ( field == null ? "" : " [cmp]" );
  }
}
