/*
 * Builds the Swing editor shown for a selected node in the EJB deployment tree. getComponent tests
 * the node against each tree-node class in turn. It returns either a dedicated panel or a
 * scrolling table over a model built from the node's jar. The ejb-jar panel is created once and
 * reused for every later deployment jar node, while every other component is built new on each
 * call. The installation given to the constructor goes only to field panels; entity and
 * message-driven bean panels take theirs from the nearest EAR ancestor instead.
 */
package com.dorbevel.client.ejbdeployer;

import com.dorbevel.client.earassembler.EARTreeNode;
import com.dorbevel.client.eardeployer.ApplicationInstallationClient;
import com.dorbevel.client.ejbassembler.BeanMethodPanel;
import com.dorbevel.client.ejbassembler.BeanMethodTreeNode;
import com.dorbevel.client.ejbassembler.BeanTreeNode;
import com.dorbevel.client.ejbassembler.BeansTableModel;
import com.dorbevel.client.ejbassembler.BeansTreeNode;
import com.dorbevel.client.ejbassembler.ContainerTransactionPanel;
import com.dorbevel.client.ejbassembler.ContainerTransactionTableModel;
import com.dorbevel.client.ejbassembler.ContainerTransactionTreeNode;
import com.dorbevel.client.ejbassembler.ContainerTransactionsTreeNode;
import com.dorbevel.client.ejbassembler.EJBClientJarsTreeNode;
import com.dorbevel.client.ejbassembler.EJBJarPanel;
import com.dorbevel.client.ejbassembler.EJBJarTreeNode;
import com.dorbevel.client.ejbassembler.EntityBeanFieldTreeNode;
import com.dorbevel.client.ejbassembler.EntityBeanTreeNode;
import com.dorbevel.client.ejbassembler.LinkedJarsTableModel;
import com.dorbevel.client.ejbassembler.MessageDrivenBeanTreeNode;
import com.dorbevel.client.ejbassembler.MethodPermissionPanel;
import com.dorbevel.client.ejbassembler.MethodPermissionTableModel;
import com.dorbevel.client.ejbassembler.MethodPermissionTreeNode;
import com.dorbevel.client.ejbassembler.MethodPermissionsTreeNode;
import com.dorbevel.gui.ComponentFactory;
import com.dorbevel.gui.GUIUtils;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeNode;

public class EJBDeployerComponentFactory implements ComponentFactory
{
  /**
   * Created on the first deployment jar node and then reused, so later calls only load a different
   * ejb-jar into it.
   */
  protected EJBJarPanel ejbJarPanel;
  /**
   * Passed only to container-managed field panels.
   */
  protected ApplicationInstallationClient installation;

  public EJBDeployerComponentFactory(ApplicationInstallationClient installation)
  {
    this.installation=installation;
  }

  /**
   * Returns null for unrecognized nodes, for jar nodes that are not deployments, and when building
   * a bean, bean method or method permission panel throws. Branch order matters: a node that
   * passes an earlier instanceof test never reaches a later one.
   */
  public JComponent getComponent(TreeNode object)
  {
    if (object instanceof EJBJarTreeNode)
    {
      EJBJarTreeNode jarNode = (EJBJarTreeNode)object;
      if (jarNode.isDeployment())
      {
        if (ejbJarPanel == null)
          ejbJarPanel = new EJBJarPanel(true);

        try
        {
          ejbJarPanel.setEJBJar(jarNode.getEJBJar());
        }
        catch (InstantiationException e)
        {
          // On a load failure the error is shown with no parent window, and an empty panel is
          // returned instead of the cached one.
          JOptionPane.showMessageDialog(null,
                                        e.getMessage(),
                                        "Error loading ejb-jar",
                                        JOptionPane.ERROR_MESSAGE,
                                        null);
          return new JPanel();
        }
        return ejbJarPanel;
      }
    }
    else if (object instanceof BeanTreeNode)
    {
      try
      {
        if (object instanceof EntityBeanTreeNode)
        {
          // The installation comes from the nearest enclosing EAR node; outside an EAR the panel
          // receives null.
          EARTreeNode parent=(EARTreeNode)GUIUtils.getParent(object,com.dorbevel.client.earassembler.EARTreeNode.class);
          return new EntityBeanDeploymentPanel((EntityBeanDescriptor)((BeanTreeNode)object).getDescriptor(),(parent==null?null:parent.getInstallation()),false);
        }
        else if (object instanceof MessageDrivenBeanTreeNode)
        {
          EARTreeNode parent=(EARTreeNode)GUIUtils.getParent(object,com.dorbevel.client.earassembler.EARTreeNode.class);
          return new MessageDrivenBeanDeploymentPanel((MessageDrivenBeanDescriptor)((BeanTreeNode)object).getDescriptor(),(parent==null?null:parent.getInstallation()),false);
        }
        else
          return new SessionBeanDeploymentPanel((SessionBeanDescriptor)((BeanTreeNode)object).getDescriptor(),false);
      }
      catch (Throwable t)
      {
        // Any failure, including a failed descriptor cast, is only printed; control then falls
        // through to the final return null.
        t.printStackTrace();
      }
    }
    else if (object instanceof BeansTreeNode)
    {
      TableModel tableModel = new BeansTableModel(((BeansTreeNode)object).getEJBJar(),true);
      JTable table = new JTable(tableModel);
      return new JScrollPane(table);
    }
    else if (object instanceof EntityBeanFieldTreeNode)
    {
      EntityBeanFieldTreeNode node = (EntityBeanFieldTreeNode)object;
      return new FieldDeploymentPanel(node.getContainerManagedField(),installation);
    }
    else if (object instanceof BeanMethodTreeNode)
    {
      try
      {
        BeanMethodTreeNode node = (BeanMethodTreeNode)object;
        BeanMethodPanel panel = new BeanMethodPanel(node.getBeanDescriptor(),
                                                    node.getMethod(),
                                                    node.isHomeMethod(),
                                                    node.isLocalMethod());
        return panel;
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
    }
    else if (object instanceof ContainerTransactionTreeNode)
    {
      ContainerTransactionTreeNode node = (ContainerTransactionTreeNode)object;
      return new ContainerTransactionPanel(node.getTransaction(),true);
    }
    else if (object instanceof ContainerTransactionsTreeNode)
    {
      ContainerTransactionsTreeNode node = (ContainerTransactionsTreeNode)object;
      TableModel tableModel = new ContainerTransactionTableModel(node.getJar(),true);
      JTable table = new JTable(tableModel);
      // Column 0 is edited through the transaction-attribute combo box from BeanMethodPanel
      // instead of the default text editor.
      table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(BeanMethodPanel.createTransactionComboBox()));
      return new JScrollPane(table);
    }
    else if (object instanceof MethodPermissionsTreeNode)
    {
      MethodPermissionsTreeNode node = (MethodPermissionsTreeNode)object;
      TableModel tableModel = new MethodPermissionTableModel(node.getJar(),true);
      JTable table = new JTable(tableModel);
      return new JScrollPane(table);
    }
    else if (object instanceof MethodPermissionTreeNode)
    {
      try
      {
        MethodPermissionTreeNode node = (MethodPermissionTreeNode)object;
        return new MethodPermissionPanel(node.getMethodPermission(),true);
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
    }
    else if (object instanceof EJBClientJarsTreeNode)
    {
      TableModel tableModel = new LinkedJarsTableModel(((EJBClientJarsTreeNode)object).getEJBJar(),true);
      JTable table = new JTable(tableModel);
      return new JScrollPane(table);
    }

    return null;
  }

}
