/*
 * Edits a tag library in a Swing tree. It opens either an archive or directory, which the base
 * Assembler handles, or a standalone .tld file, which this class reads and writes itself. The
 * document frame loads the library once and builds the tree from it in createRoot: a root with the
 * library's properties, a node for each tag and a node under that for each of its attributes. The
 * add and remove actions on the nodes change the library's tag and attribute lists directly.
 */
package com.dorbevel.client.taglibassembler;

import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.assembler.ObjectTreeNode;
import com.dorbevel.client.assembler.SuffixFileFilter;
import com.dorbevel.client.taglibassembler.info.Tag;
import com.dorbevel.client.taglibassembler.info.TagAttribute;
import com.dorbevel.client.taglibassembler.info.TagLibraryArchive;
import com.dorbevel.naming.file.FileContext;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.tree.TreeNode;

/**
 * The assembler of tag libraries: a .tld file, or an archive or directory holding
 * META-INF/taglib.tld. The tree shows the library, its tags and their attributes.
 */
public class TaglibAssembler
  extends Assembler
{
  public TaglibAssembler()
  {
    // The chooser offers files ending in .tld or .jar.
    super( "Tag Library Assembler", new SuffixFileFilter( "Tag-Library", new String[] { ".tld", ".jar" }, true ) );
  }

  public static void main( String[] args )
  {
    launch( TaglibAssembler.class, args );
  }

  protected Context getContext( File file )
    throws IOException
  {
    // A bare descriptor file has no archive around it, so its context is a FileContext on the
    // directory holding it.
    if( isDescriptorFile( file ) )
    {
      return new FileContext( file.getAbsoluteFile().getParentFile(), null );
    }
    return super.getContext( file );
  }

  /**
   * The decision rests only on the file name's suffix, not on its content or on whether it exists.
   */
  static boolean isDescriptorFile( File file )
  {
    return file.getName().endsWith( ".tld" );
  }

  protected AssemblerDocumentFrame createDocument( File file, Context context )
    throws Exception
  {
    return new TaglibDocumentFrame( file, context );
  }

  static class TaglibDocumentFrame
    extends AssemblerDocumentFrame
  {
    private TagLibraryArchive library;
    private Set listened = Collections.newSetFromMap( new IdentityHashMap() );

    TaglibDocumentFrame( File file, Context context )
      throws Exception
    {
      // The base frame is given a new, empty library, and the cast at the next line gets the same
      // object back from the descriptor field.
      super( file, context, new TagLibraryArchive() );
      library = (TagLibraryArchive) descriptor;
      // Only an existing .tld is parsed here; a .tld name not yet on disk starts as an empty
      // library.
      if( isDescriptorFile( file ) && file.exists() )
      {
        byte[] data = Files.readAllBytes( file.toPath() );
        library.init( data, 0, data.length, false );
      }
      // The tree must be built after library is assigned, because createRoot reads it.
      reload();
    }

    protected boolean hasDescriptor()
    {
      // A standalone .tld is itself the descriptor, so the base class's separate descriptor inside
      // a package is reported absent.
      return !isDescriptorFile( packageFile ) && super.hasDescriptor();
    }

    public void save()
      throws IOException, NamingException
    {
      if( !isDescriptorFile( packageFile ) )
      {
        super.save();
        return;
      }
      // This overwrites the .tld in the library's own document encoding, so the declared and
      // actual encodings stay the same.
      PrintWriter out = new PrintWriter( new OutputStreamWriter( new FileOutputStream( packageFile ), library.getDocumentEncoding() ) );
      library.writeConfig( out );
      out.close();
      // PrintWriter does not throw on write errors, so checkError after close is the only way a
      // failed write surfaces as an IOException.
      if( out.checkError() )
      {
        throw new IOException( "Could not write " + packageFile );
      }
    }

    protected TreeNode createRoot()
    {
      ObjectTreeNode root = new ObjectTreeNode( null, library, packageFile.getName() );
      root.setProperties( new String[] { "Short name", "name", "Description", "description",
                                         "Library version", "libraryVersion", "JSP version", "requiredJSPVersion" } );
      root.addAction( new AbstractAction( "Add Tag" )
      {
        public void actionPerformed( ActionEvent e )
        {
          // The dialog returns null on cancel, and then nothing is added. An empty or duplicate
          // name is still accepted.
          String name = JOptionPane.showInputDialog( TaglibDocumentFrame.this, "Name of the tag" );

          if( name != null )
          {
            Tag tag = new Tag();
            tag.setName( name );
            library.addTag( tag );
          }
        }
      } );

      for( int i = 0; i < library.getTags().size(); i++ )
      {
        // The position is fixed when the tree is built, and Remove Tag removes whatever tag is at
        // that index in the library's list.
        final int tagIndex = i;
        final Tag tag = (Tag) library.getTags().get( i );
        ObjectTreeNode tagNode = root.add( new ObjectTreeNode( root, tag, null ) );

        // The set compares by identity, so each tag object gets this frame as a listener once,
        // even though createRoot runs again on every rebuild of the tree.
        if( listened.add( tag ) )
        {
          tag.addPropertyChangeListener( this );
        }
        // The entries come in pairs: the label shown, then the bean property it edits.
        tagNode.setProperties( new String[] { "Name", "name", "Tag class", "className", "Tag extra info class", "TEIClassName",
                                              "Body content", "bodyContent", "Description", "description" } );
        tagNode.addAction( new AbstractAction( "Add Attribute" )
        {
          public void actionPerformed( ActionEvent e )
          {
            String name = JOptionPane.showInputDialog( TaglibDocumentFrame.this, "Name of the attribute" );

            if( name != null )
            {
              TagAttribute attribute = new TagAttribute();
              attribute.setName( name );
              tag.addAttribute( attribute );
            }
          }
        } );
        tagNode.addAction( new AbstractAction( "Remove Tag" )
        {
          public void actionPerformed( ActionEvent e )
          {
            library.removeTag( tagIndex );
          }
        } );

        for( int j = 0; j < tag.getAttributes().size(); j++ )
        {
          final int attributeIndex = j;
          TagAttribute attribute = (TagAttribute) tag.getAttributes().get( j );
          ObjectTreeNode attributeNode = tagNode.add( new ObjectTreeNode( tagNode, attribute, null ) );

          attributeNode.setProperties( new String[] { "Name", "name", "Required", "required", "Run-time expression value", "canBeRuntime" } );
          attributeNode.addAction( new AbstractAction( "Remove Attribute" )
          {
            public void actionPerformed( ActionEvent e )
            {
              // This removes by the attribute's position at build time, as Remove Tag does for
              // tags.
              tag.removeAttribute( attributeIndex );
            }
          } );
        }
      }
      return root;
    }
  }
}
