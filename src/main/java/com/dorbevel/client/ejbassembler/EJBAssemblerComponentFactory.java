/*
 * Maps the selected tree node to its editor for assembly, passing false as the deployment flag to
 * every table model and panel it builds. Nodes are tested with instanceof in a fixed order, and a
 * node matching no case gets null.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.gui.ComponentFactory;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.tree.TreeNode;

/**
 * The editors of the EJB jar nodes while assembling (EJBDeployerComponentFactory has those of an
 * installation).
 */
public class EJBAssemblerComponentFactory
  implements ComponentFactory
{
  public JComponent getComponent( TreeNode node )
  {
    if( node instanceof EJBJarTreeNode )
    {
      // The panel is made before the jar is set, so even when loading fails the caller still gets
      // a panel, alongside the error dialog.
      EJBJarPanel panel = new EJBJarPanel( false );

      try
      {
        panel.setEJBJar( ( (EJBJarTreeNode) node ).getEJBJar() );
      }
      catch( InstantiationException e )
      {
        JOptionPane.showMessageDialog( null, e.getMessage(), "Error loading ejb-jar", JOptionPane.ERROR_MESSAGE );
      }
      return panel;
    }
    // Entity and message-driven nodes extend BeanTreeNode, so they must be tested before the
    // BeanTreeNode case. That case then gets the remaining bean nodes, which BeansTreeNode creates
    // for all other descriptors, and casts their descriptors to SessionBeanDescriptor.
    if( node instanceof EntityBeanTreeNode )
    {
      // Entity beans get the general BeanPanel with their descriptor.
      return new BeanPanel( ( (BeanTreeNode) node ).getDescriptor() );
    }
    if( node instanceof MessageDrivenBeanTreeNode )
    {
      return new MessageDrivenBeanPanel( (MessageDrivenBeanDescriptor) ( (BeanTreeNode) node ).getDescriptor() );
    }
    if( node instanceof BeanTreeNode )
    {
      return new SessionBeanPanel( (SessionBeanDescriptor) ( (BeanTreeNode) node ).getDescriptor() );
    }
    if( node instanceof BeansTreeNode )
    {
      return new JScrollPane( new JTable( new BeansTableModel( ( (BeansTreeNode) node ).getEJBJar(), false ) ) );
    }
    if( node instanceof BeanMethodTreeNode )
    {
      BeanMethodTreeNode method = (BeanMethodTreeNode) node;

      return new BeanMethodPanel( method.getBeanDescriptor(), method.getMethod(), method.isHomeMethod(), method.isLocalMethod() );
    }
    if( node instanceof ContainerTransactionsTreeNode )
    {
      JTable table = new JTable( new ContainerTransactionTableModel( ( (ContainerTransactionsTreeNode) node ).getJar(), false ) );

      // Column 0 is edited with the same combo box of attribute names that BeanMethodPanel uses,
      // so setValueAt receives a name picked from that list.
      table.getColumnModel().getColumn( 0 ).setCellEditor( new DefaultCellEditor( BeanMethodPanel.createTransactionComboBox() ) );
      return new JScrollPane( table );
    }
    if( node instanceof ContainerTransactionTreeNode )
    {
      return new ContainerTransactionPanel( ( (ContainerTransactionTreeNode) node ).getTransaction(), false );
    }
    if( node instanceof MethodPermissionsTreeNode )
    {
      return new JScrollPane( new JTable( new MethodPermissionTableModel( ( (MethodPermissionsTreeNode) node ).getJar(), false ) ) );
    }
    if( node instanceof MethodPermissionTreeNode )
    {
      return new MethodPermissionPanel( ( (MethodPermissionTreeNode) node ).getMethodPermission(), false );
    }
    if( node instanceof EJBClientJarsTreeNode )
    {
      return new JScrollPane( new JTable( new LinkedJarsTableModel( ( (EJBClientJarsTreeNode) node ).getEJBJar(), false ) ) );
    }
    // Nodes without an editor, such as entity field nodes, get null.
    return null;
  }
}
