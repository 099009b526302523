/*
 * Represents one method of a bean's home or remote interface as a tree node. It keeps the
 * reflected method, the bean and the home flag for the editors, and it displays as the method's
 * signature.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.gui.AwareTreeNode;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

import javax.swing.tree.TreeNode;

/**
 * A method of a bean's home or remote interface.
 */
public class BeanMethodTreeNode
  extends AwareTreeNode
{
  private Method method;
  private ExposableBeanDescriptor descriptor;
  /**
   * True for a home interface method, false for a remote one.
   */
  private boolean home;

  public BeanMethodTreeNode( TreeNode parent, Method method, ExposableBeanDescriptor descriptor, boolean home )
  {
    super( parent );
    this.method = method;
    this.descriptor = descriptor;
    this.home = home;
  }

  public ExposableBeanDescriptor getBeanDescriptor()
  {
    return descriptor;
  }

  public Method getMethod()
  {
    return method;
  }

  public boolean isHomeMethod()
  {
    return home;
  }

  /**
   * False: the methods listed are those of the home and remote interfaces.
   */
  public boolean isLocalMethod()
  {
    return false;
  }

  public String toString()
  {
    return getSignature( method );
  }

  /**
   * For example "create(java.lang.String, int)".
   */
  static String getSignature( Method method )
  {
    StringBuffer text = new StringBuffer( method.getName() ).append( '(' );
    Class[] types = method.getParameterTypes();

    for( int i = 0; i < types.length; i++ )
    {
      // The ", " separator goes only between parameters, so a method without parameters gives
      // "name()".
      text.append( i > 0 ? ", " : "" ).append( ClassUtils.getSourceNotation( types[i], 0 ) );
    }
    return text.append( ')' ).toString();
  }
}
