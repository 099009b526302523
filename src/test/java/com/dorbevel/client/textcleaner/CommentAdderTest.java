/*
 * Runs CommentAdder.main on a temporary source folder and compares each file's bytes with the
 * expected text: a class without a comment gets a doc comment inserted above its declaration, a
 * file that already has one is left unchanged, and the inserted lines use the line ending the
 * arguments select.
 */
package com.dorbevel.client.textcleaner;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommentAdderTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void headsOnlyTheDeclarationsThatHaveNoCommentYet()
    throws Exception
  {
    File dir = temp.newFolder( "src" );
    File bare = new File( dir, "Foo.java" );
    Files.write( bare.toPath(), "package p;\n\npublic class Foo\n{\n}\n".getBytes() );
    File documented = new File( dir, "Bar.java" );
    // Bar already has a doc comment, and its string constant contains the word class, which must
    // not be taken for a declaration.
    String bar = "/** Bar */\n\ninterface Bar\n{\n  String S = \"class x\";\n}\n";
    Files.write( documented.toPath(), bar.getBytes() );

    // With -n, the folder is the second argument and the inserted lines end in \n.
    CommentAdder.main( new String[] { "-n", dir.getPath() } );

    // The comment goes after the package line and the blank line, right above the declaration.
    assertEquals( "package p;\n\n/**\n * Foo\n * \n * @author Alex Example\n */\npublic class Foo\n{\n}\n",
                  new String( Files.readAllBytes( bare.toPath() ) ) );
    assertEquals( bar, new String( Files.readAllBytes( documented.toPath() ) ) );
  }

  @Test
  public void withoutALineEndingFlagTheFirstArgumentIsTheDirectory()
    throws Exception
  {
    File dir = temp.newFolder( "src" );
    File bare = new File( dir, "Foo.java" );
    Files.write( bare.toPath(), "class Foo\r\n{\r\n}\r\n".getBytes() );

    // With no flag, the folder comes first and the extension second.
    CommentAdder.main( new String[] { dir.getPath(), "java" } );

    assertEquals( "/**\r\n * Foo\r\n * \r\n * @author Alex Example\r\n */\r\nclass Foo\r\n{\r\n}\r\n",
                  new String( Files.readAllBytes( bare.toPath() ) ) );
  }
}
