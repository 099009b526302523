package com.dorbevel.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteStringTest
{
  /**
   * The EJB code generators append SQL and the close of string literals ("...\");\n") with
   * escape set; only characters outside ASCII may change.
   */
  @Test
  public void escapedAppendKeepsCodeAndEscapesNonAscii()
  {
    ByteString source = new ByteString();
    source.append( "prepare(\"" );
    source.append( "select * from Gr\u00fc\u00dfe\");\n", true );

    assertEquals( "prepare(\"select * from Gr\\u00fc\\u00dfe\");\n", source.toString() );
  }
}
