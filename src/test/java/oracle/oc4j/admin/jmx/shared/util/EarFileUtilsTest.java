/*
 * Checks EarFileUtils.toEar for two module types. A WAR becomes a new archive named after the
 * application in the given folder, holding the WAR under its own name and a
 * META-INF/application.xml that names it with the context root. An EAR file is returned as it is.
 */
package oracle.oc4j.admin.jmx.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevel.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarFile;

import oracle.oc4j.admin.management.shared.SharedModuleType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EarFileUtilsTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A web module is wrapped into an EAR named after the application, holding the module and an
   * application.xml that gives its context root.
   */
  @Test
  public void wrapsAWebModule() throws Exception
  {
    File war = folder.newFile( "shop.war" );
    FileOutputStream out = new FileOutputStream( war );
    out.write( "war content".getBytes() );
    out.close();

    File ear = EarFileUtils.toEar( war, SharedModuleType.WAR, "shop", folder.newFolder(), "/store" );

    assertEquals( "shop.ear", ear.getName() );
    JarFile jar = new JarFile( ear );
    try
    {
      // If the entry is missing, getEntry gives null and this line throws, instead of the text
      // comparison failing.
      assertEquals( "war content", new String( IOUtils.getContent( jar.getInputStream( jar.getEntry( "shop.war" ) ) ) ) );
      String descriptor = new String( IOUtils.getContent( jar.getInputStream( jar.getEntry( "META-INF/application.xml" ) ) ) );
      assertTrue( descriptor, descriptor.contains( "<web-uri>shop.war</web-uri>" ) );
      assertTrue( descriptor, descriptor.contains( "<context-root>/store</context-root>" ) );
    }
    finally
    {
      jar.close();
    }
  }

  /**
   * An enterprise archive needs no wrapping.
   */
  @Test
  public void keepsAnEar() throws Exception
  {
    File ear = folder.newFile( "app.ear" );
    // The context root is null here, and the same File that went in is expected back.
    assertEquals( ear, EarFileUtils.toEar( ear, SharedModuleType.EAR, "app", folder.getRoot(), null ) );
  }
}
