/*
 * Builds the application assembler window: the superclass gets the title and a file filter for
 * .ear files and application.xml, and this class adds a Modules menu. Each opened file becomes an
 * EARAssemblerDocumentFrame through createDocument.
 */
package com.dorbevel.client.earassembler;

import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.assembler.SuffixFileFilter;

import java.io.File;

import javax.naming.Context;
import javax.swing.JMenu;

/**
 * The assembler of enterprise archives (an .ear or a directory with META-INF/application.xml):
 * Modules adds an existing module or a new one of each kind to the selected archive.
 */
public class EARAssembler
  extends Assembler
{
  public EARAssembler()
  {
    super( "Application Assembler", new SuffixFileFilter( "Application", new String[] { ".ear", "application.xml" }, true ) );

    JMenu modules = new JMenu( "Modules" );
    // kinds and types are parallel arrays, so entry i of one names entry i of the other, and both
    // must keep the same length and order.
    String[] kinds = { "Web-Application", "EJB-Jar", "Application-Client", "Connector" };
    int[] types = { AddModuleAction.TYPE_WEB, AddModuleAction.TYPE_EJB, AddModuleAction.TYPE_CLIENT, AddModuleAction.TYPE_CONNECTOR };

    for( int i = 0; i < types.length; i++ )
    {
      // The last argument is false here and true in the second loop. This splits the menu into the
      // "Add" actions and, after the separator, the "New" actions.
      modules.add( new AddModuleAction( types[i], "Add " + kinds[i] + "...", this, false ) );
    }
    modules.addSeparator();
    for( int i = 0; i < types.length; i++ )
    {
      modules.add( new AddModuleAction( types[i], "New " + kinds[i] + "...", this, true ) );
    }
    // The menu bar comes from the superclass constructor, so it already exists here.
    getJMenuBar().add( modules );
  }

  public static void main( String[] args )
  {
    launch( EARAssembler.class, args );
  }

  protected AssemblerDocumentFrame createDocument( File file, Context context )
    throws Exception
  {
    return new EARAssemblerDocumentFrame( file, context );
  }
}
