/*
 * Carries a selection of names bound in one naming context through the clipboard or drag and drop.
 * The custom flavor hands over the transferable itself, so a receiver in the same program gets the
 * source container and names and does its own lookups. A single selected name can also be handed
 * over as its looked-up object or that object's string form.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.naming.ContextContainer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.naming.NamingException;

/**
 *
 * orion JNDI Browser
 *
 *
 */
public class ContextContentTransferable
    implements Transferable {
  public final static String MIME_TYPE = "content/context-items";
  public final static DataFlavor FLAVOR;
  private ContextContainer context;
  private List names;

  static {
    FLAVOR = getFlavor();
  }

  /**
   * Builds the custom flavor from the MIME type alone; if that throws ClassNotFoundException it
   * falls back to an Object-class flavor named "Context binding".
   */
  static DataFlavor getFlavor() {
    try {
      return new DataFlavor(MIME_TYPE);
    } catch (ClassNotFoundException e) {
      return new DataFlavor(Object.class, "Context binding");
    }
  }

  public ContextContentTransferable(ContextContainer container, List names) {
    this.context = container;
    this.names = names;
  }

  public ContextContainer getContext() {
    return context;
  }

  public List getNames() {
    return names;
  }

  /**
   * The custom flavor is accepted for any selection. The serialized-object, local-reference,
   * remote-object and plain string flavors are accepted only when exactly one name is carried,
   * since their data comes from looking up the first name.
   */
  public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
    if (dataFlavor.getMimeType().equals(FLAVOR.getMimeType())) {
      return true;
    }

    if (dataFlavor.getMimeType().equals("application/x-java-serialized-object") && names.size() == 1) {
      return true;
    }

    if (dataFlavor.getMimeType().equals(DataFlavor.javaFileListFlavor)) {
      return true;
    }

    if (dataFlavor.getMimeType().equals("application/x-java-jvm-local-objectref") && names.size() == 1) {
      return true;
    }

    if (dataFlavor.getMimeType().equals("application/x-java-remote-object") && names.size() == 1) {
      return true;
    }

    if (dataFlavor.equals(DataFlavor.stringFlavor) && names.size() == 1) {
      return true;
    }

    if (dataFlavor.getMimeType().equals("content/context-items")) {return true;}

    if (names.size() == 1 && dataFlavor.getMimeType().equals("application/x-java-serialized-object")) {
      return true;
    }

    return false;
  }

  /**
   * Lookups use only the first name. A string request returns the bound object's toString, and a
   * local object reference request returns the bound object itself. Every other flavor, and any
   * NamingException, returns this transferable.
   */
  public Object getTransferData(DataFlavor dataFlavor) {
    try {
      if (dataFlavor.getMimeType().equals(MIME_TYPE)) {
        return this;
      }

      if (dataFlavor.equals(DataFlavor.stringFlavor)) {
        return context.lookup(names.get(0).toString()).toString();
      }

      if (!dataFlavor.isMimeTypeEqual("application/x-java-jvm-local-objectref")) {
        return this;
      }
      return context.lookup(names.get(0).toString());
    } catch (NamingException e) {
      e.printStackTrace();
      return this;
    }
  }

  /**
   * Returns null instead of an array when one of the MIME-typed flavors cannot be built.
   */
  public DataFlavor[] getTransferDataFlavors() {
    try {
      return new DataFlavor[] {
                           new DataFlavor(Object.class, "A bound object"),
                           new DataFlavor("application/x-java-remote-object"),
                           new DataFlavor(Object.class, "application/x-java-serialized-object"),
                           new DataFlavor(MIME_TYPE),
                           DataFlavor.stringFlavor,
      };
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      return null;
    }
  }
}
