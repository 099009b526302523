package com.dorbevel.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers for temporary and deployed directories.
 */
public class ExtendedFile
{
  /**
   * A new, empty directory under java.io.tmpdir.
   */
  public static File createTempDir() throws IOException
  {
    return Files.createTempDirectory( "tmp" ).toFile();
  }

  /**
   * Deletes the file, or the directory with everything below it. A symbolic link is removed
   * itself; what it points to is left alone. A missing file is no error.
   */
  public static void recursiveRemove( File file ) throws IOException
  {
    if ( file.isDirectory() && !Files.isSymbolicLink( file.toPath() ) )
    {
      File[] children = file.listFiles();
      if ( children != null )
      {
        for ( int i = 0; i < children.length; i++ )
        {
          recursiveRemove( children[i] );
        }
      }
    }
    if ( !file.delete() && ( file.exists() || Files.isSymbolicLink( file.toPath() ) ) )
    {
      throw new IOException( "Unable to delete " + file.getAbsolutePath() );
    }
  }
}
