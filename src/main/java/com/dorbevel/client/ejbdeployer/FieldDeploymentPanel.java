/*
 * Edits how one container-managed field of an entity bean is persisted, writing each change
 * straight into the ContainerManagedField. The constructor builds a caption, a read-only
 * description and a group of radio buttons and text inputs. It disables the choices the field's
 * Java type cannot use, then calls init. init maps the field's persistence type onto the buttons
 * and enables only the inputs that go with it; itemStateChanged writes a new type and calls init
 * again, and focusLost commits text edits. The initializing flag keeps init's own selection
 * changes from being read back as user choices.
 */
package com.dorbevel.client.ejbdeployer;

import com.dorbevel.client.eardeployer.ApplicationInstallationClient;
import com.dorbevel.gui.GUIUtils;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.ClassUtils;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class FieldDeploymentPanel extends JPanel implements FocusListener, ItemListener
{
  protected ContainerManagedField  field;
  protected ApplicationInstallationClient installation;
  protected JTextField databaseNameTextField = new JTextField();
  protected JTextField databaseTypeTextField = new JTextField();
  protected JLabel     databaseNameLabel     = new JLabel("Database name");
  protected JLabel     databaseTypeLabel     = new JLabel("Database type");
  protected JLabel     orTableNameLabel      = new JLabel("Table");
  protected JLabel     entityReferenceHomeLabel = new JLabel("Home");
  protected JRadioButton noneButton          = new JRadioButton("Dont persist");
  protected JRadioButton oneToOneButton      = new JRadioButton("One to one");
  protected JRadioButton entityReferenceButton      = new JRadioButton("Entity reference");
  protected JRadioButton fieldsButton        = new JRadioButton("Fields");
  protected JRadioButton propertiesButton    = new JRadioButton("Properties");
  protected JRadioButton collectionButton      = new JRadioButton("Collection");
  protected JTextField orTableNameTextField = new JTextField();
  protected JComboBox  entityReferenceComboBox;

  /**
   * True only while init runs; itemStateChanged returns at once so that selecting and clearing
   * buttons from code does not overwrite the field's type.
   */
  protected boolean initializing;


  /**
   * A null field returns before any component or listener is added, and init never runs, leaving
   * an empty panel.
   */
  public FieldDeploymentPanel(ContainerManagedField field,ApplicationInstallationClient installation)
  {
    if (field == null)
      return;

    this.field = field;
    this.installation=installation;

    JLabel caption = new JLabel(field.getName()+" ("+ClassUtils.getSourceNotation(field.getType(),0)+")");
    GUIUtils.makeCaption(caption);

    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

    add(caption);

    // Only a type already set on the field is shown; otherwise the box stays empty.
    if (field.getSetDatabaseType() != null)
      databaseTypeTextField.setText(field.getSetDatabaseType());

    entityReferenceComboBox = new JComboBox();
    // The listener is registered before the model is filled, so selecting the current home can
    // fire an event. Combo box events match no branch in itemStateChanged and only re-run init.
    entityReferenceComboBox.addItemListener(this);

    if (this.field.getEJBReferenceHome() != null)
    {
      // The list holds just the field's current home, so no other home can be picked from it here.
      entityReferenceComboBox.setModel(new DefaultComboBoxModel(new Object []{this.field.getEJBReferenceHome()}));
      entityReferenceComboBox.setSelectedItem(this.field.getEJBReferenceHome());
    }

    JTextArea descriptionArea = new JTextArea(field.getDescription());
    // Through the scroll pane, the oversized preferred size makes the description ask for as much
    // room as the layout can give.
    descriptionArea.setPreferredSize(new Dimension(10000,10000));
    descriptionArea.setEditable(false);
    add(new JScrollPane(descriptionArea));

    databaseNameTextField.setText(field.getDatabaseName());

    JPanel persistencePanel = new JPanel();
    persistencePanel.setLayout(new BoxLayout(persistencePanel,BoxLayout.Y_AXIS));
    persistencePanel.setBorder(BorderFactory.createTitledBorder("Persistence"));
    persistencePanel.add(noneButton);
    persistencePanel.add(oneToOneButton);
    persistencePanel.add(databaseNameLabel);
    persistencePanel.add(databaseNameTextField);
    persistencePanel.add(databaseTypeLabel);
    persistencePanel.add(databaseTypeTextField);
    persistencePanel.add(entityReferenceButton);
    persistencePanel.add(entityReferenceHomeLabel);
    persistencePanel.add(entityReferenceComboBox);
    persistencePanel.add(propertiesButton);
    persistencePanel.add(fieldsButton);
    persistencePanel.add(collectionButton);
    persistencePanel.add(orTableNameLabel);
    persistencePanel.add(orTableNameTextField);

    noneButton.addItemListener(this);
    oneToOneButton.addItemListener(this);
    entityReferenceButton.addItemListener(this);
    fieldsButton.addItemListener(this);
    collectionButton.addItemListener(this);
    propertiesButton.addItemListener(this);

    add(persistencePanel);

    databaseNameTextField.addFocusListener(this);
    databaseTypeTextField.addFocusListener(this);

    // For simple types such as int, String or Integer, the properties and fields choices are
    // turned off.
    if ((field.getType()).isPrimitive() ||
         field.getType() == String.class ||
        Number.class.isAssignableFrom(field.getType()))
    {
      propertiesButton.setEnabled(false);
      fieldsButton.setEnabled(false);
    }

    if (field.getORMapping() != null)
      orTableNameTextField.setText(field.getORMapping().getTableName());

    if (this.field != null && this.field.getType() != null)
    {
      Class fieldType = this.field.getType();

      // Entity reference stays available only when the type is EJBObject or a subtype of it.
      if (!javax.ejb.EJBObject.class.isAssignableFrom(fieldType))
      {
        entityReferenceButton.setEnabled(false);
        entityReferenceButton.setEnabled(false);
      }

      // Types are compared by identity, so a class such as ArrayList does not count.
      if (fieldType != java.util.Map.class &&
          fieldType != java.util.Set.class &&
          fieldType != java.util.Collection.class &&
          fieldType != java.util.List.class &&
          fieldType != java.util.Vector.class &&
          fieldType != java.util.Hashtable.class
         )
      {
        collectionButton.setEnabled(false);
      }
    }

    init();
  }

  /**
   * A button's selection is changed only where it differs from the wanted state, so no event fires
   * for buttons that are already correct. The buttons share no ButtonGroup, so init is what clears
   * every button except the one matching the type; an unknown type leaves none selected. For
   * example, COLUMN selects One to one and enables the database name and type inputs, while the
   * home combo box and table name stay disabled.
   */
  protected void init()
  {
    initializing = true;
    boolean v;
    int type = field.getPersistenceType();

    // -1: not persisted
    v = type == ContainerManagedField.NONE;
    if (noneButton.isSelected() != v)
      noneButton.setSelected(v);

    // 1 and 0: one to one (serialized) persistence
    v = type == ContainerManagedField.COLUMN ||
        type == ContainerManagedField.DEFAULT;
    if (oneToOneButton.isSelected() != v)
      oneToOneButton.setSelected(v);

    databaseNameLabel.setEnabled(v);
    databaseTypeLabel.setEnabled(v);
    databaseNameTextField.setEnabled(v);
    databaseTypeTextField.setEnabled(v);

    // 2: properties
    v = type == ContainerManagedField.PROPERTIES;
    if (propertiesButton.isSelected() != v)
      propertiesButton.setSelected(v);

    // 3: fields
    v = type == ContainerManagedField.FIELDS;
    if (fieldsButton.isSelected() != v)
      fieldsButton.setSelected(v);

    // 4: entity reference
    v = type == ContainerManagedField.ENTITY_REFERENCE;
    if (entityReferenceButton.isSelected() != v)
      entityReferenceButton.setSelected(v);

    entityReferenceHomeLabel.setEnabled(v);
    entityReferenceComboBox.setEnabled(v);

    // 5 to 8: collection kinds
    v = type == ContainerManagedField.LIST ||
        type == ContainerManagedField.MAP ||
        type == ContainerManagedField.SET ||
        type == ContainerManagedField.COLLECTION;
    if (collectionButton.isSelected() != v)
      collectionButton.setSelected(v);

    orTableNameLabel.setEnabled(v);
    orTableNameTextField.setEnabled(v);
    orTableNameTextField.addFocusListener(this);

    initializing = false;
  }

  public void focusGained(FocusEvent e)
  {
  }

  /**
   * Whether the event is a select or a deselect is not checked. Clicking the already selected One
   * to one button clears it, the handler writes COLUMN again, and init selects it back. One to one
   * always writes COLUMN and Collection always writes COLLECTION, never DEFAULT or a specific
   * list, map or set kind.
   */
  public void itemStateChanged(ItemEvent e)
  {
    if (initializing)
      return;
    if (e.getSource() == noneButton)
      field.setPersistenceType(ContainerManagedField.NONE);
    else if (e.getSource() == oneToOneButton)
      field.setPersistenceType(ContainerManagedField.COLUMN);
    else if (e.getSource() == entityReferenceButton)
      field.setPersistenceType(ContainerManagedField.ENTITY_REFERENCE);
    else if (e.getSource() == propertiesButton)
    {
      try
      {
        field.setPersistenceType(ContainerManagedField.PROPERTIES);
        // The container for initProperties is reached through the field's context, cast to
        // EntityBeanDescriptor. If this throws InstantiationException, the error is shown and the
        // type stays PROPERTIES.
        field.initProperties(((EntityBeanDescriptor)field.getContext()).getPackage().getDeployment().getContainer());
      }
      catch (InstantiationException ie)
      {
        JOptionPane.showMessageDialog(this,
                                      ie.getMessage(),
                                      "Error configuring CMP field",
                                      JOptionPane.ERROR_MESSAGE,
                                      null);
      }
    }
    else if (e.getSource() == fieldsButton)
    {
      try
      {
        // Fields first sets the type to PROPERTIES and runs initProperties, then sets it to
        // FIELDS, which happens even when initProperties fails.
        field.setPersistenceType(ContainerManagedField.PROPERTIES);
        field.initProperties(((EntityBeanDescriptor)field.getContext()).getPackage().getDeployment().getContainer());
      }
      catch (InstantiationException ie)
      {
        JOptionPane.showMessageDialog(this,
                                      ie.getMessage(),
                                      "Error configuring CMP field",
                                      JOptionPane.ERROR_MESSAGE,
                                      null);
      }

      field.setPersistenceType(ContainerManagedField.FIELDS);
    }
    else if (e.getSource() == collectionButton)
      field.setPersistenceType(ContainerManagedField.COLLECTION);

    // Re-syncing after every event brings the buttons and enabled inputs in line with the type
    // just written.
    init();
  }

  /**
   * Text is committed only when focus leaves a box, so an edit still being typed is not yet in the
   * field.
   */
  public void focusLost(FocusEvent e)
  {
    if (e.getSource() == databaseNameTextField)
      field.setDatabaseName(databaseNameTextField.getText());
    else if (e.getSource() == databaseTypeTextField)
      field.setDatabaseType(databaseTypeTextField.getText());
    else if (e.getSource() == orTableNameTextField)
      field.getORMapping().setTableName(orTableNameTextField.getText());
  }

}
