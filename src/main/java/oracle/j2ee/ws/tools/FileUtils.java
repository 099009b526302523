/*
 * File helpers of the web services tools.
 */
package oracle.j2ee.ws.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils
{
  /**
   * the files under dir, in it or in its subdirectories (where generators put packages), whose
   * names end with ext; sorted by path.
   */
  public static File[] getFiles( File dir, String ext )
  {
    List found = new ArrayList();
    addFiles( dir, ext, found );
    File[] files = (File[])found.toArray( new File[found.size()] );
    Arrays.sort( files );
    return files;
  }

  private static void addFiles( File dir, String ext, List found )
  {
    File[] children = dir.listFiles();
    if( children == null )
      return;
    for( int i = 0; i < children.length; i++ )
    {
      if( children[i].isDirectory() )
        addFiles( children[i], ext, found );
      else if( children[i].getName().endsWith( ext ) )
        found.add( children[i] );
    }
  }
}
