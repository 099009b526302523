/*
 * Builds a client jar of named SQL statements with DBJarGenerator, then loads its generated class
 * and runs a statement against a PostgreSQL database. The constructor derives the interface and
 * class names from the prefix and adds the jar's path to the source path. doIt then builds the
 * jar, finding the database jars through the manifest of the jar named by java.class.path.
 */
package oracle.j2ee.ws.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBJarGeneratorTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void buildsClientJarOfSqlStatementsWithTheDatabaseJarsFromTheManifest()
    throws Exception
  {
    // launched from a jar whose manifest names the database jars, next to it
    File launcher = new File( temp.getRoot(), "launcher.jar" );
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put( Attributes.Name.MANIFEST_VERSION, "1.0" );
    manifest.getMainAttributes().put( Attributes.Name.CLASS_PATH,
                                      "runtime12ee.jar translator.jar classes12dms.jar dms.jar" );
    // The launcher jar holds only the manifest, and its Class-Path entries resolve relative to the
    // jar's own directory.
    new JarOutputStream( new FileOutputStream( launcher ), manifest ).close();

    DBJarGenParams params = new DBJarGenParams();
    params.setSchema( "postgres" );
    params.setDbUrl( "jdbc:postgresql://127.0.0.1:5432/test" );
    params.setTempDir( temp.getRoot().getPath() );
    params.setPrefix( "demo" );
    // The :{name VARCHAR} marker declares a VARCHAR bind parameter, which becomes the String
    // argument of the generated findTable method.
    params.setSqlStmts( new String[] { "select tablename from pg_tables where tablename = :{name VARCHAR}" } );
    params.setSqlStmtNames( new String[] { "findTable" } );
    StatelessJavaDBServiceConfig config = new StatelessJavaDBServiceConfig();
    Vector sourcePath = new Vector();

    DBJarGenerator generator = new DBJarGenerator( params, config, sourcePath );
    assertEquals( "demo.SqlStmts", config.interfaceName );
    assertEquals( "demo.SqlStmtsUser", config.className );
    File jar = new File( temp.getRoot(), "SqlStmts.jar" );
    assertEquals( jar.getPath(), sourcePath.get( 0 ) );

    String classPath = System.getProperty( "java.class.path" );
    // doIt takes the class path from this property, so the property points at the launcher only
    // for the call and is restored afterwards.
    System.setProperty( "java.class.path", launcher.getPath() );
    try
    {
      generator.doIt();
    }
    finally
    {
      System.setProperty( "java.class.path", classPath );
    }

    JarFile made = new JarFile( jar );
    assertTrue( made.getEntry( "demo/SqlStmts.class" ) != null );
    made.close();
    URLClassLoader loader = new URLClassLoader( new URL[] { jar.toURI().toURL() } );
    Class user = loader.loadClass( config.className );
    // findTable returns an array of row objects, one per matching table, each with a getter named
    // after the selected column.
    Object[] rows = (Object[])user.getMethod( "findTable", String.class )
      .invoke( user.getConstructor().newInstance(), "pg_class" );
    assertEquals( 1, rows.length );
    assertEquals( "pg_class", rows[0].getClass().getMethod( "getTablename" ).invoke( rows[0] ) );
    loader.close();
  }
}
