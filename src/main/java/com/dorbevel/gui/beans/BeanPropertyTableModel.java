/*
 * Presents the JavaBean properties of one object as a two-column table: the display name, and the
 * current value read through the getter. setInstance runs the introspection and caches the class
 * and the property descriptors, and each row index is an index into that array. Edits go through
 * ObjectUtils.setProperty using the text of the new value, and afterwards the whole table is
 * refreshed. A null instance yields zero rows.
 */
package com.dorbevel.gui.beans;

import com.dorbevel.util.ObjectUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import javax.swing.table.AbstractTableModel;

public class BeanPropertyTableModel extends AbstractTableModel {
    private Object instance;
    private Class type;
    private PropertyDescriptor[] descriptors;

    /**
     * Introspection failures are caught and printed inside setInstance, so in practice
     * construction does not throw.
     */
    public BeanPropertyTableModel(Object instance) throws IntrospectionException {
        setInstance(instance);
    }

    public String getColumnName(int x) {
        if (x == 0) {
            return "Name";
        }
        
        return "Value";
    }
    
    public Object getValueAt(int y, int x) {
        try {
            // Get the value
            if (x == 0) {
                return descriptors[y].getDisplayName();
            } else {
                Method method = descriptors[y].getReadMethod();
                // Properties without a getter show an empty cell.
                if (method == null) return "";
                
                try {
                    Object response = method.invoke(instance);
              
                    // Check if it's in the java package
                    if (response == null) {
                        return "";
                    } else {
                        // Values whose class is in java.lang, such as String or Integer, are
                        // returned as objects; all others are turned into their toString text.
                        if (response.getClass().getName().startsWith("java.lang.")) {
                            return response;
                        } else {
                            // Display only basic types
                            return response.toString();
                        }
                    }
                } catch (Throwable t) {
                }
                
                // Reached when the getter throws; the exception is dropped and the cell shows
                // empty.
                return "";
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        return "";
    }
    
    public void setValueAt(Object value, int y, int x) {
        descriptors[y].getWriteMethod();
        
        try {
            // The new value is passed as text, so a null value throws inside the try, is printed,
            // and leaves the property unchanged.
            ObjectUtils.setProperty(
                instance,
                descriptors[y].getName(),
                value.toString(),
                true,
                false
            );
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The whole table is refreshed even after a failed set, so the cell re-reads whatever
        // value the bean now holds.
        fireTableDataChanged();
    }

    public boolean isCellEditable(int y, int x) {
        if (descriptors == null) return false;
        if (x == 0) return false;
        // Only the Value column of properties that have a setter can be edited.
        return descriptors[y].getWriteMethod() != null;
    }

    public int getColumnCount() {
        return 2;
    }

    public int getRowCount() {
        return descriptors == null ? 0 : descriptors.length;
    }
    
    public void setInstance(Object instance) throws IntrospectionException {
        this.instance = instance;
        try {
            if (instance == null) {
                type = null;
                descriptors = null;
            } else {
                type = instance.getClass();
                BeanInfo info = Introspector.getBeanInfo(type);
                descriptors = info.getPropertyDescriptors();
            }

            fireTableDataChanged();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
