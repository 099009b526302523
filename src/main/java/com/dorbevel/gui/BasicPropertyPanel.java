/*
 * Builds a small vertical form for entering a typed value, optionally with a name, and wraps it in
 * a modal OK/Cancel dialog. The static show method creates the panel and displays it, then reads
 * the name text and converts the value text through ObjectUtils.toBasicType, using the type chosen
 * in the combo box. On success it returns a map entry of name and converted value. On cancel, a
 * blank name, a null conversion result or any thrown error it returns null, and it shows an error
 * dialog only for the blank name and the thrown error.
 */
package com.dorbevel.gui;

import com.dorbevel.util.BasicMapEntry;
import com.dorbevel.util.ObjectUtils;

import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BasicPropertyPanel extends JPanel {
    private JComboBox typeBox;
    private JTextField nameField;
    private JTextField valueField;
    /**
     * When false the name field is never added to the layout, so getName returns the empty text of
     * a field the user cannot see.
     */
    private boolean displayName;

    public BasicPropertyPanel(boolean displayName) {
        nameField = new JTextField();
        valueField = new JTextField();
        this.displayName = displayName;
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // The items are type names passed as text to toBasicType, so any new entry must be a name
        // that method accepts; the first item, String, is selected by default.
        typeBox = new JComboBox(
            new String[] {
                    "java.lang.String",
                    "boolean",
                    "byte",
                    "char",
                    "short",
                    "int",
                    "float",
                    "long",
                    "double"
            }
        );
        if (displayName) {
            add(new JLabel("Name"));
            add(nameField);
        }
        add(new JLabel("Value"));
        add(valueField);
        add(new JLabel("Type"));
        add(typeBox);
    }

    /**
     * This overrides Component.getName, so it returns the typed text rather than the Swing
     * component name.
     */
    public String getName() {
        return nameField.getText();
    }
    
    public Object getValue() {
        return ObjectUtils.toBasicType(
            valueField.getText(),
            typeBox.getSelectedItem().toString()
        );
    }
    
    public static Map.Entry show(JComponent component, boolean displayName) {
        // display dialog
        BasicPropertyPanel panel = new BasicPropertyPanel(displayName);
        
        int response = JOptionPane.showConfirmDialog(
            component,
            panel,
            "Enter value",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null
        );
        
        // check response
        if (response == javax.swing.JOptionPane.OK_OPTION) {
            try {
                String name = panel.getName();
                
                // check if we display an additional field
                if ((displayName) && (name.trim().equals(""))) {
                    JOptionPane.showMessageDialog(
                        component,
                        "No name specified",
                        "Invalid entry",
                        JOptionPane.ERROR_MESSAGE
                    );
                    
                    return null;
                }
                
                // check value
                Object value = panel.getValue();
                
                // A null conversion result ends the dialog with no message to the user.
                if (value == null) {
                    return null;
                }
                
                return new BasicMapEntry(
                    name,
                    value,
                    null
                );
            } catch (Throwable t) {
                // Any Throwable from reading or converting lands here; a null message is shown as
                // empty text, and the method then falls through to return null.
                JOptionPane.showMessageDialog(
                    component,
                    t.getMessage() == null ? "" : t.getMessage(),
                    "Invalid value",
                    JOptionPane.ERROR_MESSAGE
                );
            }
        }
        
        return null;
    }
}
