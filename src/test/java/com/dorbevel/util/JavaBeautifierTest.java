/*
 * Runs Java source through JavaBeautifier, which writes reindented text to the writer given to its
 * constructor, and compares the collected output with the expected layout.
 */
package com.dorbevel.util;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class JavaBeautifierTest
{
  static String beautify( String source )
    throws Exception
  {
    StringWriter out = new StringWriter();
    new JavaBeautifier( new StringReader( source ), out );
    return out.toString();
  }

  @Test
  public void reindentsBlocksAndKeepsLiteralsAndComments()
    throws Exception
  {
    String source = "class A {   int x;\n    void f() { A b = new A(); if (x > 0) { x--;\n } } // done\n"
      + " String s = \"a;{\\\"}\"; /* c { */\n}\n";

    // Each block nests two spaces deeper, and a statement after a semicolon on the same input line
    // stays on that line. Braces inside the string literal and the comment leave the depth
    // unchanged.
    assertEquals( "class A {\n"
      + "  int x;\n"
      + "  void f() {\n"
      + "    A b = new A();if (x > 0) {\n"
      + "      x--;\n"
      + "    }\n"
      + "  }\n"
      + "  // done\n"
      + "  String s = \"a;{\\\"}\";/* c { */\n"
      + "}", beautify( source ) );
  }
}
