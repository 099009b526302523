/*
 * Jar helpers of the web services tools.
 */
package oracle.j2ee.ws.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class JarUtils
{
  /**
   * writes the jar anew: a file goes in as path + its name, a directory's contents go in under
   * path, its subdirectories only when recursive is set.
   */
  public static void putFileToJar( File file, String path, File jar, boolean recursive )
    throws IOException
  {
    JarOutputStream out = new JarOutputStream( new FileOutputStream( jar ) );
    try
    {
      if( file.isDirectory() )
        putDirectory( out, file, path, recursive );
      else
        putFile( out, file, path + file.getName() );
    }
    finally
    {
      out.close();
    }
  }

  private static void putDirectory( JarOutputStream out, File dir, String path, boolean recursive )
    throws IOException
  {
    File[] children = dir.listFiles();
    Arrays.sort( children );
    for( int i = 0; i < children.length; i++ )
    {
      String name = path + children[i].getName();
      if( !children[i].isDirectory() )
        putFile( out, children[i], name );
      else if( recursive )
      {
        out.putNextEntry( new JarEntry( name + "/" ) );
        out.closeEntry();
        putDirectory( out, children[i], name + "/", true );
      }
    }
  }

  private static void putFile( JarOutputStream out, File file, String name )
    throws IOException
  {
    out.putNextEntry( new JarEntry( name ) );
    Files.copy( file.toPath(), out );
    out.closeEntry();
  }
}
