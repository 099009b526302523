package com.dorbevel.gui;

import java.awt.Font;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.tree.TreeNode;

/**
 * Helpers shared by the desktop tools.
 */
public class GUIUtils
{
  /**
   * The file chosen last in any of the tools' file choosers, where the next one starts.
   */
  public static File currentFile;

  public static void exitApplication( int status )
  {
    System.exit( status );
  }

  /**
   * Makes a label the heading of a panel: larger and bold.
   */
  public static void makeCaption( JLabel label )
  {
    Font font = label.getFont();

    label.setFont( font.deriveFont( Font.BOLD, font.getSize2D() + 4f ) );
  }

  public static void addTitledBorder( JComponent component, String title )
  {
    component.setBorder( BorderFactory.createTitledBorder( title ) );
  }

  /**
   * The nearest ancestor of a tree node that is of the given type, or null.
   */
  public static TreeNode getParent( Object node, Class type )
  {
    TreeNode parent = node instanceof TreeNode ? ( (TreeNode) node ).getParent() : null;

    while( parent != null && !type.isInstance( parent ) )
    {
      parent = parent.getParent();
    }
    return parent;
  }

  /**
   * A duration in milliseconds as "[days d ]hh:mm:ss", e.g. "2d 03:04:05".
   */
  public static String formatTime( Long time )
  {
    long seconds = time.longValue() / 1000;
    long days = seconds / 86400;
    String clock = two( seconds / 3600 % 24 ) + ":" + two( seconds / 60 % 60 ) + ":" + two( seconds % 60 );

    return days > 0 ? days + "d " + clock : clock;
  }

  private static String two( long value )
  {
    return value < 10 ? "0" + value : String.valueOf( value );
  }
}
