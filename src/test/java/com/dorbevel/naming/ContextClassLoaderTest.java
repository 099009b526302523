/*
 * Checks that a ContextClassLoader made by ContextUtils.getClassLoader over a jar defines classes
 * and serves resources from that jar. The test copies the compiled bytes of its own nested Probe
 * class into a temporary jar, next to a properties entry. It then loads Probe through the new
 * loader and checks the defining loader, the behaviour, the code source location and the resource
 * content. Finally it releases the loader with clean().
 */
package com.dorbevel.naming;

import static com.dorbevel.naming.archive.ArchiveContextTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dorbevel.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContextClassLoaderTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  public static class Probe
  {
    public String toString()
    {
      return "probe";
    }
  }

  @Test
  public void classesAndResourcesComeFromTheJarOfTheLoader() throws Exception
  {
    // The class resource path of Probe, with dots turned into slashes, such as
    // com/dorbevel/naming/ContextClassLoaderTest$Probe.class; the same string is the jar entry
    // name, so the loader finds the class under it.
    String path = Probe.class.getName().replace( '.', '/' ) + ".class";
    byte[] classBytes = IOUtils.getContent( Probe.class.getClassLoader().getResource( path ) );
    File jar = tmp.newFile( "probe.jar" );
    OutputStream out = new FileOutputStream( jar );
    out.write( zip( path, classBytes, "conf/x.properties", "k=v" ) );
    out.close();

    // the bootstrap loader as parent, so only the jar has the class
    ContextClassLoader loader = ContextUtils.getClassLoader( jar.toURI().toURL(), null, null );
    Class c = loader.loadClass( Probe.class.getName() );

    // Passes only if the class was defined from the jar by this loader and not taken from the
    // loader that ran the test.
    assertSame( loader, c.getClassLoader() );
    assertEquals( "probe", c.getDeclaredConstructor().newInstance().toString() );
    // Canonical form on the left, so the jar path and the code source location compare as resolved
    // paths.
    assertEquals( jar.getCanonicalFile(),
                  new File( c.getProtectionDomain().getCodeSource().getLocation().toURI() ) );
    assertEquals( "k=v", new String( IOUtils.getContent( loader.getResource( "conf/x.properties" ) ) ) );
    loader.clean();
  }
}
