/*
 * Tree node whose children are the configurable methods of a bean's home or remote interface,
 * built on first use by getChildCount or getChildAt. init reflects over the interface's public
 * methods. For the remote interface it drops methods declared by javax.ejb.EJBObject except the
 * no-argument remove(). For the home interface it drops methods declared by javax.ejb.EJBHome
 * unless they are named remove. Both EJB classes are loaded once and kept in static fields that
 * every instance shares.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.gui.AwareTreeNode;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

public class BeanMethodsTreeNode
  extends AwareTreeNode
{
  private ExposableBeanDescriptor descriptor;
  private BeanMethodTreeNode[] children;
  /**
   * True selects the home interface and the home filtering rule; false selects the remote ones.
   */
  private boolean home;

  public BeanMethodsTreeNode( TreeNode parent, ExposableBeanDescriptor descriptor, boolean home )
  {
    super( parent );
    this.descriptor = descriptor;
    this.home = home;
  }

  public int getChildCount()
  {
    if( children == null )
    {
      init();
    }
    return children.length;
  }

  public TreeNode getChildAt( int pos )
  {
    if( children == null )
    {
      init();
    }
    return children[pos];
  }

  /**
   * Rebuilds the whole child array on each call, so calling it again discards the earlier child
   * nodes.
   */
  public void init()
  {
    Class type;

    if( home)
    {
      type = descriptor.getHome();
    }
    else
    {
      type = descriptor.getRemote();
    }
    if( type == null )
    {
      // A bean without this interface gets an empty array, so getChildCount returns 0 instead of
      // initialising again on every call.
      children = new BeanMethodTreeNode[0];
    }
    else
    {
      Method[] methods = type.getMethods();

      List nodes = new ArrayList();

      for( int i=0; i<methods.length; i++)
      {
        Method method = methods[i];

        // The EJBObject class is loaded on first need and cached; classForName turns a missing
        // class into NoClassDefFoundError.
        if( !home && method.getDeclaringClass() == (ejbObjectClass == null ? (ejbObjectClass = classForName( "javax.ejb.EJBObject" )) : ejbObjectClass) )
        {
          try
          {
            // Of the EJBObject methods only remove() may be configured
            if( ! method.equals( ejbObjectClass.getMethod( "remove", ClassUtils.CLASS_NOARGS ) ) )
            {
              continue;
            }
          }
          catch( NoSuchMethodException e)
          {
            // shouldn't happen
          }
        }
        else if( home && method.getDeclaringClass() == (ejbHomeClass == null ? (ejbHomeClass = classForName( "javax.ejb.EJBHome" )) : ejbHomeClass)
            && !method.getName().equals( "remove" ) )
        {
          // Of the EJBHome methods only the remove methods may be configured
          continue;
        }

        nodes.add( new BeanMethodTreeNode( this, method, descriptor, home ) );
      }

      // Children keep the order in which getMethods returned the methods.
      children = (BeanMethodTreeNode[]) nodes.toArray( new BeanMethodTreeNode[nodes.size()] );
    }
  }

  static Class ejbObjectClass;
  static Class ejbHomeClass;

  public String toString()
  {
    return home ? "Home methods" : "Remote methods";
  }

  /**
   * Wraps ClassNotFoundException in an Error so the lazy loads inside init need no checked
   * exception handling.
   */
  static Class classForName( String name )
  {
    try
    {
      return Class.forName( name );
    } catch( ClassNotFoundException e )
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
