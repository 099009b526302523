package oracle.oc4j.admin.jmx.shared.util;

import com.dorbevel.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Writes a new jar archive entry by entry, each entry the content of a file.
 */
public class JarTool
{
  private final String path;
  private final JarOutputStream out;

  private JarTool( String path )
    throws IOException
  {
    this.path = path;
    out = new JarOutputStream( new FileOutputStream( path ) );
  }

  /**
   * Starts the archive at path, replacing any file there.
   */
  public static JarTool createNewJarFile( String path )
    throws IOException
  {
    return new JarTool( path );
  }

  /**
   * Adds the content of file as the entry name ("META-INF/application.xml").
   */
  public void addEntry( String name, File file )
    throws IOException
  {
    JarEntry entry = new JarEntry( name );
    entry.setTime( file.lastModified() );
    out.putNextEntry( entry );
    InputStream in = new FileInputStream( file );
    try
    {
      IOUtils.pipe( in, out );
    }
    finally
    {
      in.close();
    }
    out.closeEntry();
  }

  /**
   * Finishes the archive; a failure to write its end leaves it unusable and is reported.
   */
  public void close()
  {
    try
    {
      out.close();
    }
    catch ( IOException e )
    {
      throw new IllegalStateException( "Error finishing " + path + ": " + e.getMessage() );
    }
  }
}
