/*
 * Runs TextCleaner.main on a temporary folder tree and reads the files back: every line ending in
 * files with a named extension, at any depth, becomes the ending the flag selects, a final ending
 * is added, and other files are left alone.
 */
package com.dorbevel.client.textcleaner;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextCleanerTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void rewritesEveryLineEndingOfTheNamedExtensionsThroughTheTree()
    throws Exception
  {
    File dir = temp.newFolder( "src" );
    File java = new File( dir, "sub/A.java" );
    java.getParentFile().mkdirs();
    // Mixes \r\n with a lone \r and has no final line ending.
    Files.write( java.toPath(), "class A\r\n{\r}".getBytes() );
    File other = new File( dir, "notes.txt" );
    Files.write( other.toPath(), "x\r\n".getBytes() );

    TextCleaner.main( new String[] { "-n", dir.getPath(), "java" } );

    assertEquals( "class A\n{\n}\n", new String( Files.readAllBytes( java.toPath() ) ) );
    // notes.txt keeps its \r\n because only java was named.
    assertEquals( "x\r\n", new String( Files.readAllBytes( other.toPath() ) ) );
  }

  @Test
  public void withoutALineEndingFlagTheFirstArgumentIsTheDirectory()
    throws Exception
  {
    File dir = temp.newFolder( "src" );
    File java = new File( dir, "A.java" );
    // The file already uses \n and a lone \r.
    Files.write( java.toPath(), "class A\n{\r}".getBytes() );

    TextCleaner.main( new String[] { dir.getPath(), "java" } );

    // Without a flag, every ending comes out as \r\n, including those that were \n.
    assertEquals( "class A\r\n{\r\n}\r\n", new String( Files.readAllBytes( java.toPath() ) ) );
  }
}
