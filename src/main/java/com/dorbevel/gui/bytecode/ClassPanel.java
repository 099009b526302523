/*
 * Parses class-file bytes with ClassSerialization and lays out a summary of the class. The summary
 * is a caption with its access modifiers and simple name, a package line, and scrollable
 * one-column tables listing the readable forms of its fields and methods. All of this happens in
 * the constructor, and the parsed ClassData is kept in a field. An IOException ends construction
 * silently, leaving only the components added before it.
 */
package com.dorbevel.gui.bytecode;

import com.dorbevel.bytecode.ClassData;
import com.dorbevel.bytecode.ClassSerialization;
import com.dorbevel.gui.GUIUtils;
import com.dorbevel.gui.ListTableModel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ClassPanel extends JPanel {
    private ClassData type;

    public ClassPanel(String name, byte[] data) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        try {
          // Read in the data
          type = new ClassSerialization().read(
              name,
              new DataInputStream(new ByteArrayInputStream(data)),
              null,
              3,
              false
              );

          // Collect fields and methods
          List fields = new ArrayList();
          List methods = new ArrayList();
          
          // These loops are bounded by fieldCount and methodCount rather than by array length, so
          // only the entries counted by the parser are listed.
          for (int i = 0; i < type.fieldCount; i++) {
            fields.add(type.fields[i].getReadableForm());
          }

          for (int i = 0; i < type.methodCount; i++) {
            methods.add(type.methods[i].getReadableForm());
          }

          // Add the class information
          String className = type.name.toString().replace('/', '.');
          StringBuffer classDescription = new StringBuffer();
           
          // Modifiers are appended in a fixed order, so public and final flags give a caption such
          // as "public final class Bar".
          if (Modifier.isPublic(type.modifiers)) {
              classDescription.append("public ");
          }
          
          if (Modifier.isPrivate(type.modifiers)) {
              classDescription.append("private ");
          }
          
          if (Modifier.isProtected(type.modifiers)) {
              classDescription.append("protected ");
          }
          
          if (Modifier.isAbstract(type.modifiers)) {
              classDescription.append("abstract ");
          }
          
          if (Modifier.isStatic(type.modifiers)) {
              classDescription.append("static ");
          }
          
          if (Modifier.isFinal(type.modifiers)) {
              classDescription.append("final ");
          }
          
          classDescription.append("class ");
          
          // The simple name is taken after the last dot: "a.b.Foo" yields "Foo", and a name
          // without a dot is kept whole.
          classDescription.append(
              className.substring(className.lastIndexOf('.') + 1)
          );
          
          JLabel nameLabel = new JLabel(classDescription.toString());
          
          GUIUtils.makeCaption(nameLabel);
          add(nameLabel);
          int packageEnd = className.lastIndexOf('.');
          // A class in the default package shows an empty package name.
          String packageName = packageEnd >= 0 ? className.substring(0, packageEnd) : "";
          JLabel packageLabel = new JLabel(
              "Package: " + packageName
          );
          
          add(packageLabel);
          // Both tables use the same list-backed model with a single "Name" column, one row per
          // readable form.
          JScrollPane fieldPane = new JScrollPane(
              new JTable(new ListTableModel(fields, "Name", true))
          );
          GUIUtils.addTitledBorder(
              fieldPane,
              "Fields"
          );
          add(fieldPane);
          JScrollPane methodPane = new JScrollPane(
              new JTable(new ListTableModel(methods, "Name", true))
          );
          GUIUtils.addTitledBorder(
              methodPane,
              "Methods"
          );
          add(methodPane);
        } catch (IOException e) {
        }
  }
}
