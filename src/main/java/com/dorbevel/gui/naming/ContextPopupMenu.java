package com.dorbevel.gui.naming;

import com.dorbevel.gui.BasicPropertyPanel;
import com.dorbevel.naming.ContextContainer;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * The actions on the selected names of a context: copy, cut, export and delete act on the names in
 * the context holding them; paste, import and add act on the clicked sub-context, or, for a
 * value, on the context holding it. The root has no holding context (container null).
 */
public class ContextPopupMenu
  extends JPopupMenu
{
  public ContextPopupMenu( ContextContainer container, ContextContainer subContainer, List names )
  {
    final ContextContainer target = subContainer != null ? subContainer : container;

    if( container != null )
    {
      add( new CopyContextAction( container, names, false ) ).setText( "Copy" );
      add( new CopyContextAction( container, names, true ) ).setText( "Cut" );
    }
    add( new AbstractAction( "Paste" )
    {
      public void actionPerformed( ActionEvent e )
      {
        ContextTreeNode.paste( target, Toolkit.getDefaultToolkit().getSystemClipboard().getContents( null ) );
      }
    } );
    addSeparator();
    add( new ImportItemsAction( target ) );
    if( container != null )
    {
      add( new ExportItemsAction( container, names ) );
    }
    add( new AbstractAction( "Add Value" )
    {
      public void actionPerformed( ActionEvent e )
      {
        Map.Entry entry = BasicPropertyPanel.show( null, true );

        try
        {
          if( entry != null )
          {
            target.bind( (String) entry.getKey(), entry.getValue() );
          }
        }
        catch( NamingException ex )
        {
          JOptionPane.showMessageDialog( null, ex.getMessage(), "Error binding value", JOptionPane.ERROR_MESSAGE );
        }
      }
    } );
    if( container != null )
    {
      addSeparator();
      add( new RemoveContextValueAction( container, names ) );
    }
  }
}
